/*
 * Turns a horizontal RecyclerView into a pager that settles on one item at a time and reports its
 * movement through ViewPager's listener and page-transformer interfaces. The constructor installs
 * a horizontal LinearLayoutManager, a PagerSnapHelper and a scroll listener. On every scroll step,
 * that listener runs the transformer over the attached children. On every scroll-state change, it
 * reports the first visible item as selected (except when a drag starts) and relays the new state.
 * setCurrentItem either jumps to an item or goes through the overridden smoothScrollToPosition,
 * which drives a PageSmoothScroller at scrollSpeed. The transformer and the listener are both
 * optional, and a null one just skips its step.
 */
package com.drakeet.purewriter.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import android.support.v7.widget.PagerSnapHelper;
import com.drakeet.purewriter.PageSmoothScroller;

/**
 * An {@link RecyclerView} mimics {@link ViewPager}.
 */
public class PagerRecyclerView extends RecyclerView {

    private ViewPager.PageTransformer pageTransformer;

    private int currentPosition;

    /**
     * Passed unchanged to every PageSmoothScroller built in smoothScrollToPosition.
     */
    private float scrollSpeed = 25F;

    private ViewPager.OnPageChangeListener pageListener;

    public PagerRecyclerView(Context context) {
        this(context, null);
    }

    public PagerRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Keep this a LinearLayoutManager, because onScrollStateChanged casts the layout manager
        // to that type to find the first visible item.
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // PagerSnapHelper makes a drag or fling come to rest aligned on a single item, which gives
        // the page-by-page feel.
        new PagerSnapHelper().attachToRecyclerView(this);
        setHasFixedSize(true);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (pageTransformer != null) {
                    transformChildren(pageTransformer);
                }
                if (pageListener != null) {
                    int position = -1;
                    float positionOffset = -1f;
                    int positionOffsetPixels = -1;
                    pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Selection is reported on both SETTLING and IDLE, so one fling that settles and
                // then stops calls onPageSelected twice, possibly with the same position.
                if (newState != SCROLL_STATE_DRAGGING) {
                    LinearLayoutManager layoutManager
                            = (LinearLayoutManager) PagerRecyclerView.this.getLayoutManager();
                    // findFirstVisibleItemPosition counts an item that is only partly on screen,
                    // so mid-settle this can still be the page being left.
                    int currentPosition = layoutManager.findFirstVisibleItemPosition();
                    // NO_POSITION comes back when no item is laid out, for example with an empty
                    // adapter, and then no selection is reported.
                    if (currentPosition != NO_POSITION) {
                        Log.d("RecyclerViewPager", "currentPosition: " + currentPosition);
                        if (pageListener != null) {
                            pageListener.onPageSelected(currentPosition);
                        }
                    }
                }

                // RecyclerView's state constants are passed straight through; their values match
                // ViewPager's IDLE, DRAGGING and SETTLING (0, 1, 2).
                switch (newState) {
                    case SCROLL_STATE_IDLE:
                        if (pageListener != null) {
                            pageListener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
                        }
                        break;
                    case SCROLL_STATE_DRAGGING:
                        if (pageListener != null) {
                            pageListener.onPageScrollStateChanged(SCROLL_STATE_DRAGGING);
                        }
                        break;
                    case SCROLL_STATE_SETTLING:
                        if (pageListener != null) {
                            pageListener.onPageScrollStateChanged(SCROLL_STATE_SETTLING);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Each child's page position is its left edge minus scrollX, divided by the page width. With a
     * page width of 1000 and scrollX 0, a child at left 500 gets 0.5, and one at left -1000 gets
     * -1.
     */
    private void transformChildren(@NonNull ViewPager.PageTransformer pageTransformer) {
        int scrollX = getScrollX();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            float position = (child.getLeft() - scrollX) / ((float) getPageWidth());
            pageTransformer.transformPage(child, position);
        }
    }

    public void setCurrentItem(int position) {
        setCurrentItem(position, false);
    }

    public void setCurrentItem(int position, boolean smoothScroll) {
        if (smoothScroll) {
            smoothScrollToPosition(position);
        } else {
            scrollToPosition(position);
        }
    }

    /**
     * Overridden so that every smooth scroll, including those from outside callers, uses
     * PageSmoothScroller at scrollSpeed instead of the layout manager's default scroller.
     */
    @Override public void smoothScrollToPosition(final int position) {
        currentPosition = position;
        PageSmoothScroller scroller = new PageSmoothScroller(getContext(), scrollSpeed);
        scroller.setTargetPosition(position);
        getLayoutManager().startSmoothScroll(scroller);
    }

    /**
     * Only one listener is held: a later call replaces the earlier one, and null stops all page
     * callbacks.
     */
    public void setPageListener(ViewPager.OnPageChangeListener listener) {
        this.pageListener = listener;
    }

    /**
     * Measured width minus horizontal padding, so a view 1080 wide with 24 of padding on each side
     * gives 1032.
     */
    private int getPageWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }
}

/*
 * A bottom panel that pages horizontally through three shortcut pages, with a bar holding an arrow
 * toggle, a format checkbox and optional tab icons. Touches pass through onInterceptTouchEvent,
 * which steals mostly vertical moves, and then into a ViewDragHelper whose DragCallback lets the
 * content be dragged downward. On release the content settles back to the top or all the way down,
 * and coming to rest at the bottom hides the panel and notifies the listener. The fields compact,
 * showTabs and expandedHeight together decide the pager height. The static forceVisible blocks
 * hiding for every instance.
 */
package com.drakeet.purewriter.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.TooltipCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.drakeet.purewriter.R;
import com.drakeet.purewriter.WriterActivity;
import com.drakeet.purewriter.KeyboardUtils;
import com.drakeet.purewriter.SimpleAnimationListener;
import com.drakeet.purewriter.Toasts;
import com.drakeet.purewriter.ArticleFormat;
import com.drakeet.purewriter.ShortcutAction;
import com.drakeet.purewriter.ShortcutActionBinder;
import com.drakeet.purewriter.FourthShortcutAction;
import com.drakeet.purewriter.FirstShortcutAction;
import com.drakeet.purewriter.FifthShortcutAction;
import com.drakeet.purewriter.SecondShortcutAction;
import com.drakeet.purewriter.ThirdShortcutAction;
import com.drakeet.purewriter.PageItemView;
import com.drakeet.purewriter.ShortcutPageView;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

public class ShortcutLayout extends FrameLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

  /** While set, the layout can't be hidden. */
  public static boolean forceVisible;
  /**
   * A move is intercepted when accumulated vertical travel exceeds horizontal travel by more than
   * this ratio, roughly 4 to 3.
   */
  private static final float TOUCH_SLOP_SENSITIVITY = 1.3333334f;
  private final ViewDragHelper dragHelper;
  private final int touchSlop;
  private final PagerRecyclerView pager;
  private final ShortcutBar bar;
  private final AppCompatImageView arrowView;
  private final CheckBox formatCheck;
  /**
   * Pager height used in compact mode, and the minimum height ensureCompactHeight allows.
   */
  private final int compactHeight;
  /**
   * When false, fast flings are ignored on release and only the drag distance decides.
   */
  private boolean animated = true;
  private boolean dragEnabled = true;
  /**
   * Last state reported to onViewDragStateChanged; it is compared with the next state to detect a
   * drag or settle coming to rest.
   */
  private int dragState;
  /**
   * Absolute top of the dragged content in pixels, written by onViewPositionChanged and read on
   * release.
   */
  private int dragOffset;
  /**
   * Layout height taken from onSizeChanged; settling to this offset moves the content fully out of
   * view.
   */
  private int maxDragHeight;
  /**
   * Bar height at the last size change; it is subtracted from the drag range while tabs are shown.
   */
  private int containerHeight;
  /**
   * Five percent of the height, e.g. 600 px gives 30 px; a release at or beyond it counts as
   * hiding.
   */
  private float dragThreshold = 0.0f;
  private boolean compact;
  private boolean expanded;
  /**
   * Resolved lazily to the first child by ensureContentView; only this view may be captured for
   * dragging.
   */
  private View contentView;
  private View childView;
  /**
   * In tab mode, hiding and toggling resize the pager instead of making the panel invisible.
   */
  private boolean showTabs = false;
  private AppCompatImageView[] tabViews = new AppCompatImageView[3];
  /**
   * Assigned each time ShortcutBinder creates its page view.
   */
  private ShortcutPageView pageView;
  private ArticleFormat format;
  /**
   * Last pager height passed through setPanelHeight.
   */
  private int expandedHeight;
  private ShortcutListener listener;

  public ShortcutLayout(Context context) {
    this(context, null);
  }

  public ShortcutLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Item order fixes the page indices 0, 1 and 2, which line up with the indices of tabViews. Each
   * item type is an empty marker class used only to pick its binder.
   */
  public ShortcutLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    View view = inflate(context, R.layout.cr, null);
    compactHeight = getResources().getDimensionPixelOffset(R.dimen.bu);
    addView(view);
    bar = (ShortcutBar) view.findViewById(R.id.g0);
    pager = (PagerRecyclerView) view.findViewById(R.id.eh);
    MultiTypeAdapter adapter = new MultiTypeAdapter();
    adapter.register(ShortcutConstants.class, new ShortcutBinder());
    adapter.register(ShortcutDefaults.class, new ListBinder());
    adapter.register(ShortcutStyles.class, new PageBinder());
    Items items = new Items();
    items.add(new ShortcutConstants());
    items.add(new ShortcutDefaults());
    items.add(new ShortcutStyles());
    adapter.setItems(items);
    pager.setAdapter(adapter);
    arrowView = (AppCompatImageView) view.findViewById(R.id.a9);
    arrowView.setOnClickListener(this);
    // Looked up on this layout, which only finds it because the inflated view was added just
    // above.
    formatCheck = (CheckBox) findViewById(R.id.aw);
    formatCheck.setOnCheckedChangeListener(this);
    dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    tabViews[0] = (AppCompatImageView) view.findViewById(R.id.dd);
    tabViews[1] = (AppCompatImageView) view.findViewById(R.id.cc);
    tabViews[2] = (AppCompatImageView) view.findViewById(R.id.dv);
    TooltipCompat.setTooltipText(tabViews[0], "Markdown");
    TooltipCompat.setTooltipText(tabViews[1], context.getString(R.string.ce));
    TooltipCompat.setTooltipText(tabViews[2], context.getString(R.string.d9));
    // Each index is copied into a final local so every tab's lambda moves to its own page.
    for (int i = 0; i < tabViews.length; i++) {
      final int index = i;
      tabViews[i].setOnClickListener(v -> onTabClick(index, v));
    }
    // Keeps tab opacity in sync when the page changes by swiping rather than by tapping a tab.
    pager.setPageListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        updateTabAlpha(position);
      }
    });
  }

  private void onTabClick(int index, View v) {
    pager.setCurrentItem(index, true);
  }

  /**
   * The selected tab is fully opaque and every other tab is dimmed.
   */
  private void updateTabAlpha(int selectedIndex) {
    for (int i = 0; i < tabViews.length; i++) {
      if (i == selectedIndex) {
        tabViews[i].setAlpha(1.f);
      } else {
        tabViews[i].setAlpha(.50618f);
      }
    }
  }

  /**
   * A height of 1 collapses the pager to a single pixel, so the panel opens showing only its bar
   * and page 0.
   */
  public void setTabsVisible(boolean visible) {
    showTabs = visible;
    setPanelHeight(1);
    show();
  }

  @Override
  public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
    if (isChecked) {
      format = ArticleFormat.Markdown;
      Toasts.show(getContext(), "Markdown " + getContext().getString(R.string.d7));
    } else {
      format = ArticleFormat.PlainText;
      Toasts.show(getContext(), getContext().getString(R.string.e4) + " " + getContext().getString(R.string.d7));
    }
    getActivity().setFormat(format);
  }

  /**
   * Zero, negative or unchanged heights are ignored.
   */
  public void setExpandedHeight(int height) {
    if (height > 0 && expandedHeight != height) {
      setPanelHeight(height);
    }
  }

  /**
   * Every pager height change goes through here so expandedHeight always matches the layout
   * params.
   */
  private void setPanelHeight(int height) {
    ViewGroup.LayoutParams params = pager.getLayoutParams();
    params.height = height;
    pager.setLayoutParams(params);
    expandedHeight = height;
  }

  @Override
  public void setVisibility(int visibility) {
    if (forceVisible && visibility != View.VISIBLE) {
      return;
    }
    super.setVisibility(visibility);
    bar.setVisibility(visibility);
  }

  /**
   * An invisible panel can't show the animation, so the rotation is set directly there.
   */
  public void resetArrow() {
    compact = false;
    if (getVisibility() == INVISIBLE) {
      arrowView.setRotation(0f);
    } else {
      arrowView.animate().rotation(0f).start();
    }
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.a9) {
      toggle();
    }
  }

  /**
   * The arrow is rotated before compact flips, so rotateArrow sees the old value. For example,
   * from compact false the arrow turns to 180 and compact becomes true. Without tabs, the keyboard
   * is then hidden and the height is raised to at least compactHeight. With tabs, the pager
   * switches to compactHeight, or to 1 px when leaving compact mode.
   */
  public void toggle() {
    rotateArrow();
    compact = !compact;
    if (!showTabs) {
      KeyboardUtils.hideKeyboard(getContext());
      ensureCompactHeight();
    } else {
      if (!compact) {
        setPanelHeight(1);
      } else {
        setPanelHeight(compactHeight);
      }
    }
  }

  /**
   * Only ever grows the pager; a taller expandedHeight is kept.
   */
  private void ensureCompactHeight() {
    if (compact && expandedHeight < compactHeight) {
      setPanelHeight(compactHeight);
    }
  }

  /**
   * Returns the arrow to 0 when it is compact and turned; otherwise it turns the arrow to 180
   * unless it is already there.
   */
  private void rotateArrow() {
    if (compact && arrowView.getRotation() != 0f) {
      arrowView.animate().rotation(0f).start();
    } else if (arrowView.getRotation() != 180f) {
      arrowView.animate().rotation(180f).start();
    }
  }

  public boolean isCompact() {
    return compact;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    maxDragHeight = h;
    containerHeight = bar.getHeight();
    dragThreshold = maxDragHeight * 0.05f;
  }

  /**
   * The first child is cached once and used both as the drag target and for scroll checks.
   */
  private void ensureContentView() {
    if (contentView == null) {
      contentView = getChildAt(0);
      childView = contentView;
    }
  }

  @SuppressFBWarnings(value = "SF_SWITCH_NO_DEFAULT")
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    final int action = ev.getAction();
    boolean interceptTap = false;

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        totalX = 0f;
        totalY = 0f;
        lastX = ev.getX();
        lastY = ev.getY();
        break;
      case MotionEvent.ACTION_MOVE:
        final float x = ev.getX();
        final float y = ev.getY();
        final float dx = x - lastX;
        final float dy = y - lastY;
        totalX += Math.abs(dx);
        totalY += Math.abs(dy);
        lastX = x;
        lastY = y;
        // intercept mostly vertical moves that have passed the touch slop
        if (totalY / totalX > TOUCH_SLOP_SENSITIVITY && Math.abs(totalY) > touchSlop) {
          interceptTap = true;
        }
    }
    // The content view must be resolved before the helper can call tryCaptureView.
    ensureContentView();
    // The helper sees every intercepted event so it can capture a drag; a disabled layout cancels
    // any drag in progress.
    if (isEnabled()) {
      dragHelper.shouldInterceptTouchEvent(ev);
    } else {
      dragHelper.cancel();
    }
    return interceptTap || super.onInterceptTouchEvent(ev);
  }

  /**
   * Per-gesture accumulators, reset on each ACTION_DOWN.
   */
  private float totalX;
  private float totalY;
  private float lastX;
  private float lastY;

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    dragHelper.processTouchEvent(event);
    return true;
  }

  @Override
  public void computeScroll() {
    if (dragHelper.continueSettling(true)) {
      ViewCompat.postInvalidateOnAnimation(this);
    }
  }

  /**
   * True while the child can still scroll toward its top; that blocks dragging and fling hiding.
   */
  public boolean canScrollUp() {
    return childView.canScrollVertically(-1);
  }

  public void show() {
    show(0);
  }

  /**
   * Shows the requested page and sets tab opacity directly, since setCurrentItem may not report a
   * page that is already current.
   */
  public void show(int page) {
    setVisibility(View.VISIBLE);
    rotateArrow();
    pager.setCurrentItem(page);
    updateTabAlpha(page);
    if (showTabs) {
      for (AppCompatImageView view : tabViews) {
        view.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * In tab mode the panel stays visible, with the pager collapsed to 1 px and the tab icons
   * hidden.
   */
  public void hide() {
    if (!forceVisible) {
      if (showTabs) {
        setPanelHeight(1);
        for (AppCompatImageView view : tabViews) {
          view.setVisibility(View.INVISIBLE);
        }
      } else {
        setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Returns true only if the slide-out animation was started.
   */
  public boolean tryHide() {
    if (isShowing()) {
      animateHide();
      return true;
    }
    return false;
  }

  /**
   * Slides the drawing down by its own height over 138 ms while speeding up. The animation only
   * moves the drawing, so hide() at the end makes the real state change.
   */
  public void animateHide() {
    if (!forceVisible && isShowing()) {
      TranslateAnimation anim = new TranslateAnimation(0, 0, 0, getHeight());
      anim.setInterpolator(new AccelerateInterpolator());
      anim.setDuration(138);
      anim.setAnimationListener(new SimpleAnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          resetArrow();
          hide();
        }
      });
      startAnimation(anim);
    }
  }

  public boolean isShowing() {
    return getVisibility() == View.VISIBLE;
  }

  public void setFormat(ArticleFormat format) {
    this.format = format;
    formatCheck.setChecked(format == ArticleFormat.Markdown);
  }

  /**
   * ViewDragHelper velocities are in pixels per second, so this needs a mostly vertical fling
   * faster than 1000 px/s on content that is already at its top.
   */
  private boolean isFlingToHide(float xvel, float yvel) {
    return Math.abs(yvel) > Math.abs(xvel) && Math.abs(yvel) > 1000
        && !canScrollUp();
  }

  /**
   * settleCapturedViewAt returns true while motion remains, and the invalidation triggers
   * computeScroll to keep it going.
   */
  private void scrollToPage(int top) {
    if (dragHelper.settleCapturedViewAt(0, top)) {
      ViewCompat.postInvalidateOnAnimation(this);
    }
  }

  /**
   * Reached when a drag or settle comes to rest at the full drag height.
   */
  private void onHidden() {
    setVisibility(INVISIBLE);
    resetArrow();
    if (listener != null) {
      listener.onHidden(this);
    }
  }

  private int getMaxDragHeight() {
    return maxDragHeight;
  }

  public void setListener(ShortcutListener listener) {
    this.listener = listener;
  }

  /**
   * Assumes the context is a WriterActivity; any other context throws ClassCastException.
   */
  public WriterActivity getActivity() {
    return (WriterActivity) getContext();
  }

  public interface ShortcutListener {
    void onHidden(View view);
  }

  /**
   * Creates a full-size PageItemView for the styles page; binding leaves it as created.
   */
  static class PageBinder extends ItemViewBinder {

    private PageBinder() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
      return createViewHolder(inflater, parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {
      bindViewHolder((PageHolder) holder, (ShortcutStyles) item);
    }

    protected PageHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
      PageItemView pageView = new PageItemView(inflater.getContext());
      pageView.setLayoutParams(new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      return new PageHolder(pageView);
    }

    protected void bindViewHolder(PageHolder holder, ShortcutStyles item){
    }

    static class PageHolder extends RecyclerView.ViewHolder {

      PageHolder(View itemView) {
        super(itemView);
      }
    }
  }

  /**
   * Inflates the list page; its holder fills the list once, when the holder is created.
   */
  static class ListBinder extends ItemViewBinder {

    private ListBinder() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
      return createViewHolder(inflater, parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {
      bindViewHolder((ListHolder) holder, (ShortcutDefaults) item);
    }

    protected ListHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
      View itemView = inflater.inflate(R.layout.cs, parent, false);
      return new ListHolder(itemView);
    }

    protected void bindViewHolder(ListHolder holder, ShortcutDefaults item){
    }

    static class ListHolder extends RecyclerView.ViewHolder {
      private RecyclerView list;

      ListHolder(View itemView) {
        super(itemView);
        list = (RecyclerView) itemView.findViewById(R.id.d9);
        setupList();
      }

      /**
       * Builds a vertical list of five shortcut actions, all shown by one binder registered for
       * ShortcutAction.
       */
      private void setupList() {
        list.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        MultiTypeAdapter adapter = new MultiTypeAdapter();
        List<Object> items = new ArrayList<>();
        adapter.register(ShortcutAction.class, new ShortcutActionBinder());
        adapter.setItems(items);
        items.add(new FirstShortcutAction());
        items.add(new SecondShortcutAction());
        items.add(new ThirdShortcutAction());
        items.add(new FourthShortcutAction());
        items.add(new FifthShortcutAction());
        list.setAdapter(adapter);
      }
    }
  }

  /**
   * Not static because it writes the outer pageView and reads the outer format. When a view is
   * created, it reapplies any format set earlier so the checkbox matches.
   */
  class ShortcutBinder extends ItemViewBinder {

    private ShortcutBinder() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
      return createViewHolder(inflater, parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {
      bindViewHolder((ShortcutHolder) holder, (ShortcutConstants) item);
    }

    protected ShortcutHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
      pageView = new ShortcutPageView(inflater.getContext());
      pageView.setLayoutParams(new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      if (format != null) {
        ShortcutLayout.this.setFormat(format);
      }
      return new ShortcutHolder(pageView);
    }

    protected void bindViewHolder(ShortcutHolder holder, ShortcutConstants item){
    }

    class ShortcutHolder extends RecyclerView.ViewHolder {

      ShortcutHolder(View itemView) {
        super(itemView);
      }
    }
  }

  /**
   * Empty marker types; each exists only as the key that selects a binder for one page.
   */
  static class ShortcutStyles {
    private ShortcutStyles() {
    }
  }

  static class ShortcutDefaults {
    private ShortcutDefaults() {
    }
  }

  static class ShortcutConstants {
    private ShortcutConstants() {
    }
  }

  /**
   * Flags and lastTop are per-gesture state, reset in tryCaptureView except lastTop.
   */
  class DragCallback extends ViewDragHelper.Callback {

    private boolean clamped;
    private boolean dragged;
    private int lastTop;

    private DragCallback() {
    }

    /**
     * Only contentView can be captured, and only while dragEnabled is set.
     */
    @Override
    public boolean tryCaptureView(View child, int pointerId) {
      clamped = false;
      dragged = false;
      return child == contentView && dragEnabled;
    }

    @Override
    public int getViewVerticalDragRange(View child) {
      return showTabs ? maxDragHeight - containerHeight : maxDragHeight;
    }

    @Override
    public int clampViewPositionVertical(View child, int top, int dy) {
      if (!clamped && (dragged || !(Math.abs(dy * 1f / lastTop) < 1f))) {
        int clampTop;
        dragged = true;

        if (canScrollUp() || top <= 0) {
          clampTop = 0;
        } else {
          int minTop = getPaddingTop();
          int maxTop = maxDragHeight;
          clampTop = Math.min(Math.max(top, minTop), maxTop);
        }
        clampTop = child.getTop() + (clampTop - child.getTop()) / 3;
        return clampTop;
      }
      clamped = true;
      return 0;
    }

    @Override
    public int clampViewPositionHorizontal(View child, int left, int dx) {
      lastTop = dx;
      return 0;
    }

    @Override
    public void onViewPositionChanged(View child, int left, int top, int dx, int dy) {
      dragOffset = Math.abs(top);
      float offsetRatio = dragOffset / dragThreshold;
      int offsetCompare = offsetRatio > 1.0f ? 1 : offsetRatio == 1.0f ? 0 : -1;
      int totalHeight = getMaxDragHeight();
      float offsetTopRatio = dragOffset / (float) totalHeight;
      int heightCompare = offsetTopRatio > 1.0f ? 1 : offsetTopRatio == 1.0f ? 0 : -1;
    }

    @Override
    public void onViewReleased(View releasedChild, float xvel, float yvel) {
      if (dragOffset == 0) {
        return;
      }

      if (dragOffset == getMaxDragHeight()) {
        return;
      }

      expanded = false;
      if (animated && isFlingToHide(xvel, yvel)) {
        expanded = true;
      } else if (dragOffset >= dragThreshold) {
        expanded = true;
      } else if (dragOffset < dragThreshold) {
        expanded = false;
      }
      if (showTabs && expanded) {
        animateHide();
      } else {
        int distance = expanded ? maxDragHeight : 0;
        scrollToPage(distance);
      }
    }

    @Override
    public void onViewDragStateChanged(int state) {
      if (state == dragState) {
        return;
      }
      // a drag or settle (1 or 2) has come to rest (0)
      if ((dragState == 2 || dragState == 1) && state == 0) {
        if (dragOffset == getMaxDragHeight()) {
          onHidden();
        }
      }
      dragState = state;
    }
  }
}

/*
 * Shows a horizontal strip of text shortcuts in a RecyclerView fed by a MultiTypeAdapter. The
 * constructor registers binders for indent, shortcut and spacer items, inserts a default shortcut
 * the first time the preference allows it, and subscribes to the stored shortcuts. Each emission
 * of stored shortcuts rebuilds the list as a header, a paste entry, the stored shortcuts and a
 * trailing spacer. While the bar is attached, it listens on RxBus for ShortcutsEvent and
 * smooth-scrolls to the position the event carries. The context must be a LifecycleOwner, because
 * observeShortcuts casts it to one.
 */
package com.drakeet.purewriter.widget;

import android.annotation.SuppressLint;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.drakeet.purewriter.DefaultShortcutText;
import com.drakeet.purewriter.DpConverter;
import com.drakeet.purewriter.HeaderItem;
import com.drakeet.purewriter.IndentItem;
import com.drakeet.purewriter.IndentViewBinder;
import com.drakeet.purewriter.AppPrefs;
import com.drakeet.purewriter.R;
import com.drakeet.purewriter.Room;
import com.drakeet.purewriter.RxBus;
import com.drakeet.purewriter.ShortcutCollector;
import com.drakeet.purewriter.ShortcutViewBinder;
import com.drakeet.purewriter.ShortcutsEvent;
import com.drakeet.purewriter.SpacerItem;
import com.drakeet.purewriter.SpacerViewBinder;
import com.drakeet.purewriter.data.Shortcut;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import me.drakeet.multitype.Items;
import me.drakeet.multitype.MultiTypeAdapter;

import java.util.List;

public class ShortcutBar extends LinearLayout {

    private final RecyclerView recyclerView;
    private final Items items;
    private final MultiTypeAdapter adapter;
    private Disposable disposable;

    public ShortcutBar(Context context) {
        this(context, null);
    }

    public ShortcutBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShortcutBar(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setClipToPadding(false);
        // With clipToPadding off, the end padding leaves room after the last item while items
        // still scroll through the padded area.
        recyclerView.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.fx), 0);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));

        items = new Items();
        adapter = new MultiTypeAdapter(items);
        // Indent items get a fixed 42dp width, set on the layout params before the base binder
        // runs.
        adapter.register(IndentItem.class, new IndentViewBinder() {
            @Override public void onBindViewHolder(ViewHolder holder, IndentItem item) {
                holder.view.getLayoutParams().width = DpConverter.dpToPx(42);
                super.onBindViewHolder(holder, item);
            }
        });
        adapter.register(Shortcut.class, new ShortcutViewBinder(this));
        adapter.register(SpacerItem.class, new SpacerViewBinder());
        // Stable ids let RecyclerView match views of unchanged items across notifyDataSetChanged,
        // based on the ids the registered binders report.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        addView(recyclerView);

        addDefaultShortcutIfNeeded(context);
        observeShortcuts(context);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Any earlier subscription is disposed first, so attaching again does not leave two
        // subscriptions each scrolling on the same event.
        if (disposable != null) {
            disposable.dispose();
        }
        disposable = RxBus.INSTANCE.toObservable(ShortcutsEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> onConfigChanged(event));
    }

    /**
     * The position indexes the list built by setShortcuts, in which the header and the paste entry
     * come before the stored shortcuts.
     */
    private void onConfigChanged(ShortcutsEvent event) {
        recyclerView.smoothScrollToPosition(event.getPosition());
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (disposable != null) {
            disposable.dispose();
        }
    }

    /**
     * The Disposable is dropped on purpose: a Single emits at most once, so the subscription ends
     * by itself.
     */
    @SuppressLint("CheckResult")
    private void addDefaultShortcutIfNeeded(Context context) {
        // The flag defaults to true and is set to false by insertDefaultShortcut, so the default
        // shortcut is added only on the first run.
        boolean isShowDefaultIndentShortcut = AppPrefs.shared(context)
                .getBoolean("show_default_indent_shortcut", true);
        if (isShowDefaultIndentShortcut) {
            Room.getRoomSingle()
                    .map(Room::getShortcutCollector)
                    .subscribe(collector -> insertDefaultShortcut(context, collector));
        }
    }

    /**
     * The flag is written only after collector.add returns, so if add throws, the flag stays true
     * and the insert is tried again next time.
     */
    private static void insertDefaultShortcut(Context context, ShortcutCollector collector) {
        String text = DefaultShortcutText.getText();
        collector.add(new Shortcut(context.getString(R.string.cq), text, text.length(),
                text.length(), -1));
        AppPrefs.shared(context).edit()
                .putBoolean("show_default_indent_shortcut", false).apply();
    }

    /**
     * The query runs on the io scheduler and results arrive on the main thread. AutoDispose ends
     * the subscription at ON_DESTROY, and a context that is not a LifecycleOwner throws
     * ClassCastException here.
     */
    private void observeShortcuts(Context context) {
        Room.getInstance().getShortcutCollector().getAll()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from((LifecycleOwner) getContext(),
                        Lifecycle.Event.ON_DESTROY)))
                .subscribe(data -> setShortcuts(data));
    }

    /**
     * The list is rebuilt from scratch on every emission, so an empty result still shows three
     * entries: header, paste and spacer.
     */
    private void setShortcuts(List shortcuts) {
        items.clear();
        // location: prepend
        items.add(new HeaderItem());
        // first location
        items.add(new PasteShortcut(getResources().getString(android.R.string.paste)));
        // insert list: after the first location
        items.addAll(shortcuts);
        // location: append
        items.add(new SpacerItem());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    /**
     * It can only be created inside ShortcutBar, and it is marked non-deletable, so the paste
     * entry always stays in the bar.
     */
    public static final class PasteShortcut extends Shortcut {

        private PasteShortcut(String text) {
            super(text);
            deletable = false;
        }
    }
}

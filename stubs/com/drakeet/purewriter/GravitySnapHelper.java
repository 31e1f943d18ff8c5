// Stand-in for GravitySnapHelper (not served): snaps a linear list to its start or end edge.
package com.drakeet.purewriter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

public class GravitySnapHelper extends LinearSnapHelper {

    private final boolean snapToEnd;

    public GravitySnapHelper(int gravity) {
        snapToEnd = gravity == Gravity.END || gravity == Gravity.RIGHT;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View target) {
        // This stub always measures horizontally, so vertical gravities such as Gravity.TOP snap
        // to the start edge; the GravitySnapHelper library also snaps vertical lists.
        OrientationHelper helper = OrientationHelper.createHorizontalHelper(layoutManager);
        int distance = snapToEnd
            ? helper.getDecoratedEnd(target) - helper.getEndAfterPadding()
            : helper.getDecoratedStart(target) - helper.getStartAfterPadding();
        return new int[] {distance, 0};
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof LinearLayoutManager)) return super.findSnapView(layoutManager);
        LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
        int position = snapToEnd
            ? manager.findLastVisibleItemPosition() : manager.findFirstVisibleItemPosition();
        return position == RecyclerView.NO_POSITION ? null : manager.findViewByPosition(position);
    }
}

// Stand-in for me.drakeet.multitype (its maker's library, not used here): creates and binds the
// view holders of one item class.
package me.drakeet.multitype;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Lacks the library's binding with payloads, getPosition, getAdapter and the view recycling
 * callbacks.
 */
public abstract class ItemViewBinder<T, VH extends RecyclerView.ViewHolder> {

    protected abstract VH onCreateViewHolder(LayoutInflater inflater, ViewGroup parent);

    protected abstract void onBindViewHolder(VH holder, T item);

    protected long getItemId(T item) {
        return RecyclerView.NO_ID;
    }
}

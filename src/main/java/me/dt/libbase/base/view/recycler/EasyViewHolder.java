/*
 * RecyclerView holder that keeps the row view and caches child lookups by id. getItemView and
 * getConvertView both return that same view.
 */
package me.dt.libbase.base.view.recycler;

import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public final class EasyViewHolder<T> extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();
    public final View view;
    private int position;

    public EasyViewHolder(@NonNull View itemView) {
        super(itemView);
        this.view = itemView;
    }

    public EasyViewHolder(@NonNull View view, int position) {
        super(view);
        this.view = view;
        this.position = position;
    }

    public final View getItemView() {
        return view;
    }

    public final View getConvertView() {
        return view;
    }

    /**
     * Looks up the cache first and calls findViewById only on a miss, so later calls skip the tree
     * search. A missing id stores null, and because null counts as a miss the search runs again
     * next time. The cast is unchecked, so a wrong T fails at the caller.
     */
    public final <T extends View> T findViewById(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = this.view.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

}

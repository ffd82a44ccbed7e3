/*
 * RecyclerView adapter for several row types. getItemViewType asks the subclass for each item's
 * type, and onCreateViewHolder passes that type to createItemView. Binding casts each holder to
 * EasyViewHolder and hands over only the item.
 */
package me.dt.libbase.base.view.recycler;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SimpleRecyclerAdapter<T> extends RecyclerView.Adapter {

    protected final List<T> items;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates EasyViewHolder objects.
        onBindItem((EasyViewHolder) holder, items.get(position));
    }

    protected abstract void onBindItem(@NonNull EasyViewHolder holder, @NonNull T item);

    protected abstract int getItemType(T item);

    protected abstract View createItemView(@NonNull ViewGroup parent, int viewType);

    public SimpleRecyclerAdapter(@Nullable List<T> items) {
        this.items = items == null ? new ArrayList<T>() : new ArrayList<>(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the item itself, so the same item always maps to the same row
        // layout.
        return getItemType(items.get(position));
    }

    protected final List<T> getItems() {
        return items;
    }

    public final List<T> getListData() {
        return items;
    }

    public final void addAll(List<T> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public final void replaceAll(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public final void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the value getItemType returned for an item of this type.
        View itemView = createItemView(parent, viewType);
        return new EasyViewHolder(itemView, viewType);
    }

}

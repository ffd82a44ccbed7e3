/*
 * Generic RecyclerView adapter with one row type, backed by a private copy of the items.
 * onCreateViewHolder wraps the subclass's view in an EasyViewHolder, and onBindViewHolder passes
 * the item at that position to onBindData. Every mutator calls notifyDataSetChanged, which redraws
 * the whole list.
 */
package me.dt.libbase.base.view.recycler;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class EasyRecyclerAdapter<T> extends RecyclerView.Adapter<EasyViewHolder> {

    protected final List<T> items;

    protected abstract View createItemView(@NonNull ViewGroup parent);

    protected abstract void onBindData(@NonNull EasyViewHolder holder, T item, int position);

    public EasyRecyclerAdapter(@Nullable List<T> items) {
        // Copying keeps the caller's list separate; null gives an empty list.
        this.items = items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public EasyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type is ignored, so every row is created the same way.
        View view = createItemView(parent);
        return new EasyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EasyViewHolder holder, int position) {
        // Unlike the ListView adapter, an out-of-range position throws here.
        onBindData(holder, items.get(position), position);
    }

    public List<T> getListData() {
        return items;
    }

    public void add(T item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * The parameter shadows the field, so the field is reached through this.items.
     */
    public void addAll(List<T> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * If oldItem is not in the list, indexOf returns -1 and set throws IndexOutOfBoundsException.
     */
    public void set(T oldItem, T item) {
        set(items.indexOf(oldItem), item);
    }

    public void set(int position, T item) {
        items.set(position, item);
        notifyDataSetChanged();
    }

    public void remove(T item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    /**
     * The clear runs before the copy, so passing getListData() itself leaves the list empty.
     */
    public void replaceAll(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public boolean contains(T item) {
        return items.contains(item);
    }

}

/*
 * ListView adapter for a single row type. getView fetches the item, lets the subclass create or
 * reuse the row view, wraps it in a ListItemHolder, and passes that holder to onBindData. It
 * returns the holder's view as the row.
 */
package me.dt.libbase.base.view.listview.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * 用于 ListView / GridView 等 AbsListView
 *
 * @param <T> 具体的数据类型
 */

public abstract class EasySingleAdapter<T> extends BaseEasyAdapter<T> {

    protected abstract View createItemView(int position, @Nullable View convertView, ViewGroup parent, @Nullable T item);

    protected abstract void onBindData(@NonNull ListItemHolder holder, T item, int position);

    public EasySingleAdapter(@Nullable List<T> items) {
        super(items);
    }

    @Override
    public View getView(int position, @Nullable View convertView, ViewGroup parent) {
        T item = getItem(position);
        // item can be null when position is out of range, because getItem returns null there.
        View itemView = createItemView(position, convertView, parent, item);
        // With a recycled convertView, the holder comes from its tag and itemView is not wrapped,
        // so createItemView should return convertView in that case.
        ListItemHolder holder = ListItemHolder.from(convertView, itemView);
        onBindData(holder, item, position);
        return holder.itemView;
    }

}

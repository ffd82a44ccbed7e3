/*
 * Base adapter for ListView, GridView and other AbsListView widgets, backed by its own list of
 * items. Mutators change that list and then call notifyDataSetChanged so the view redraws.
 * Subclasses supply getView. updateSingleItem rebinds one row in place when it is on screen.
 */
package me.dt.libbase.base.view.listview.adapter;

import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于 ListView / GridView 等 AbsListView
 *
 * @param <T> 具体的数据类型
 */

public abstract class BaseEasyAdapter<T> extends BaseAdapter {

    /**
     * Owned by the adapter: the constructor copies the caller's list, so later edits to that list
     * do not show here.
     */
    protected final List<T> mListData;

    public BaseEasyAdapter(@Nullable List<T> items) {
        // A null argument gives an empty list, so getCount returns 0 instead of throwing.
        mListData = items == null ? new ArrayList<>() : new ArrayList<T>(items);
    }

    @Override
    public int getCount() {
        return mListData.size();
    }

    @Nullable
    @Override
    public T getItem(int position) {
        // Out-of-range positions yield null instead of throwing; with 3 items, getItem(3) and
        // getItem(-1) both return null.
        if (position >= mListData.size() || position < 0) {
            return null;
        }
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when items move.
        return position;
    }

    /**
     * 只更新数据可见的单个Item
     */
    public void updateSingleItem(int index, AbsListView view) {
        //得到第一个和最后一个可见位置
        int firstVisiblePosition = view.getFirstVisiblePosition();
        int lastVisiblePosition = view.getLastVisiblePosition();
        // Only rows on screen have a child view; with the first visible row at 10, index 12 maps
        // to child 2, and getView rebinds that existing view in place.
        if (index >= firstVisiblePosition && index <= lastVisiblePosition) {
            View itemView = view.getChildAt(index - firstVisiblePosition);
            getView(index, itemView, view);
        }
    }

    /**
     * 取得可见的单个 Item 的 View，不做更新
     *
     * @param adapter 更新回调
     */
    @MainThread
    public void updateSingleItem(int index, AbsListView view, ItemUpdater adapter) {
        //得到第一个和最后一个可见位置
        int firstVisiblePosition = view.getFirstVisiblePosition();
        int lastVisiblePosition = view.getLastVisiblePosition();
        if (index >= firstVisiblePosition && index <= lastVisiblePosition) {
            View itemView = view.getChildAt(index - firstVisiblePosition);
        }
    }

    public interface ItemUpdater {
    }

    protected List<T> getListData() {
        return mListData;
    }

    public void add(T item) {
        mListData.add(item);
        notifyDataSetChanged();
    }

    public void addAll(List<T> items) {
        mListData.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Looks up oldItem by equals; if it is absent, indexOf gives -1 and List.set throws
     * IndexOutOfBoundsException.
     */
    public void set(T oldItem, T item) {
        set(mListData.indexOf(oldItem), item);
    }

    public void set(int position, T item) {
        mListData.set(position, item);
        notifyDataSetChanged();
    }

    public void remove(T item) {
        mListData.remove(item);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        mListData.remove(position);
        notifyDataSetChanged();
    }

    /**
     * The clear comes first, so passing the adapter's own list would empty it before the copy.
     */
    public void replaceAll(List<T> items) {
        mListData.clear();
        mListData.addAll(items);
        notifyDataSetChanged();
    }

    public void clear() {
        mListData.clear();
        notifyDataSetChanged();
    }

    public boolean contains(T item) {
        return mListData.contains(item);
    }

}

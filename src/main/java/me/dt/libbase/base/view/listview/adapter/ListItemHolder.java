/*
 * Row holder that ties itself to its view through the view tag, so recycled ListView rows get
 * their holder back.
 */
package me.dt.libbase.base.view.listview.adapter;

import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ListItemHolder {

    private final SparseArray<View> views = new SparseArray<>();
    final View itemView;

    private ListItemHolder(@NonNull View itemView) {
        this.itemView = itemView;
        // Setting the tag here is what lets from() recover this holder later.
        this.itemView.setTag(this);
    }

    public static ListItemHolder from(@Nullable View convertView, View createView) {
        if (convertView == null) {
            return new ListItemHolder(createView);
        } else {
            // The cast assumes every recycled view was first wrapped by this class.
            return (ListItemHolder) convertView.getTag();
        }
    }

}

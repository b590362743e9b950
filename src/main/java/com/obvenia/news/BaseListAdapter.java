/*
 * Base adapter holding a replaceable ListItem list, with position-as-id and range-checked lookups.
 */
package com.obvenia.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter extends BaseAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    protected List<ListItem> items;

    public BaseListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(List<ListItem> items) {
        // Only the reference is stored, so the list view refreshes only after
        // notifyDataSetChanged.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // A null list, a negative position or one past the end returns null.
        if (items != null && items.size() > 0 
                && position < items.size() && position > -1) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}

// Stand-in for the first host app's home list adapter, which keeps its items in a List field.
package com.salmon.film.main.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends BaseAdapter {
    public final List<Object> items = new ArrayList<>();

    @Override public int getCount() { return items.size(); }
    @Override public Object getItem(int position) { return items.get(position); }
    @Override public long getItemId(int position) { return position; }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        TextView t = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
        t.setText(String.valueOf(items.get(position)));
        return t;
    }
}

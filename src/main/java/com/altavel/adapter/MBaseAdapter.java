/*
 * Base adapter that adds a pressed-row index. Its getView only paints convertView's background,
 * using a fixed highlight color for the pressed index and the click-state drawable for every other
 * position, and it returns null. Subclasses such as LocalDictAdapter call it for that effect and
 * return their own view.
 */
package com.altavel.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

import panso.remwordfour.R;

/**
 * 基本适配器
 */
public class MBaseAdapter extends BaseAdapter {

    public MBaseAdapter() {

    }
    public MBaseAdapter(List<HashMap<String, Object>> list) {

    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == getPressdItem()) {
            convertView.setBackgroundColor(Color.parseColor("#a3d7ea"));
        } else {
            convertView.setBackgroundResource(R.drawable.rf_list_click_color_status);
        }
        return null;
    }

    /**
     * -1 matches no position, so nothing is highlighted until setPressedItem is called.
     */
    private int mItemIndex = -1;

    public void setPressedItem(int index) {
        this.mItemIndex = index;
    }

    public int getPressdItem() {
        return mItemIndex;
    }

}

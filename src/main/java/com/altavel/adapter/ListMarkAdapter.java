/*
 * Binds a list of note maps to rows showing each note's name, whether it was added automatically
 * or by hand, and when it was added. Rows are recycled through a ViewHolder kept in the view's
 * tag. The caller's list is held by reference, so getCount and getView always reflect its current
 * contents.
 */
package com.altavel.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altavel.common.RemwordApp;
import com.altavel.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;

import panso.remwordfour.R;

/**
 * 笔记适配器
 */
public class ListMarkAdapter extends MBaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<HashMap<String, Object>> list;
    private RemwordApp mainApp;
    private boolean fIsnote = true;

    public boolean isIsnote() {
        return fIsnote;
    }

    public void setIsnote(boolean isnote) {
        fIsnote = isnote;
    }

    /**
     * Caches the three TextViews of a row so a recycled view skips findViewById.
     */
    class ViewHolder {
        TextView title;
        TextView epec;
        TextView time;
    }

    public ListMarkAdapter(RemwordApp mApp, LayoutInflater Inflater,
                           ArrayList<HashMap<String, Object>> list1) {
        this.list = list1;
        this.mInflater = Inflater;
        this.mainApp = mApp;
    }

    /**
     * Only stored and handed back through getHandler and setHandler; nothing in this class posts
     * to it.
     */
    private Handler handler = null;

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.rf_list_bookmark_dialog, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.rf_bookmark_name);
            holder.epec = (TextView) convertView.findViewById(R.id.rf_bookmark_autoadd);
            holder.time = (TextView) convertView.findViewById(R.id.rf_bookmark_addtime);
            // Theme colors are set only when a row is inflated, so a recycled row keeps the theme
            // it was built under.
            holder.title.setTextColor(mainApp.getResources().getColorStateList(Constants.isLight ? R.drawable.rf_listview_item_text_title_status : R.drawable.rf_listview_item_text_title_status_dark));
            holder.epec.setTextColor(mainApp.getResources().getColorStateList(Constants.isLight ? R.drawable.rf_no_listview_item_text_info_status : R.drawable.rf_listview_item_text_info_status_dark));
            holder.time.setTextColor(mainApp.getResources().getColorStateList(Constants.isLight ? R.drawable.rf_no_listview_item_text_info_status : R.drawable.rf_listview_item_text_info_status_dark));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HashMap<String, Object> map = list.get(position);
        holder.title.setText(map.get("name") + "");
        // A missing "flag" becomes -1, which blanks the text. "0" shows autoAdd and "1" shows
        // manualAdd; a non-numeric value throws NumberFormatException.
        int flag = map.containsKey("flag") ? Integer.parseInt(map.get("flag")
                + "") : -1;
        if (flag == 0) {
            holder.epec.setText(mainApp.getResources().getString(R.string.autoAdd));
        } else if (flag == 1) {
            holder.epec.setText(mainApp.getResources().getString(R.string.manualAdd));
        } else {
            holder.epec.setText("");
        }
        // A missing "time" is appended as the text "null".
        holder.time.setText(mainApp.getString(R.string.markaddtime)+map.get("time"));
        super.getView(position, convertView, parent);
        return convertView;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public int getCount() {
        // The list passed to the constructor must not be null, or this throws
        // NullPointerException.
        return list.size();
    }
}

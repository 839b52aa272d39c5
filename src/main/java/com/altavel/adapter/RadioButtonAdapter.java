/*
 * Shows a list of maps as rows of a text label plus a radio button; each map gives the label under
 * "name" and the checked flag under "isChecked". getView inflates and themes a row once, keeps its
 * views in RadioViews as the row tag, then sets the label and checked state on every bind.
 */
package com.altavel.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.altavel.common.RemwordApp;
import com.altavel.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;

import panso.remwordfour.R;

/**
 * RadioButton适配器
 */
public class RadioButtonAdapter extends BaseAdapter {

    private ArrayList<HashMap<String, Object>> arrayList = null;
    private Context context = null;

    private LayoutInflater layoutInflater = null;

    private RemwordApp mainApp = null;

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The context must be an Activity whose Application is a RemwordApp, since the constructor
     * casts both.
     */
    public RadioButtonAdapter(Context context, ArrayList<HashMap<String, Object>> arrayList) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        this.arrayList = arrayList;
        mainApp = (RemwordApp) (((Activity) context).getApplication());
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String, Object> hashMap = (HashMap<String, Object>) this.getItem(position);
        RadioViews views = null;
        if (convertView == null) {
            views = new RadioViews();
            convertView = layoutInflater.inflate(R.layout.rf_list_radiobutton, null);
            views.name = (TextView) convertView.findViewById(R.id.rf_radiobutton_text);
            views.button = (RadioButton) convertView.findViewById(R.id.rf_radiobutton_bt);
            
            views.name.setTextColor(context.getResources().getColorStateList(Constants.isLight ? R.drawable.rf_listview_item_text_title_status
                    : R.drawable.rf_listview_item_text_title_status_dark));
            views.button.setButtonDrawable(Constants.isLight ? R.drawable.rf_list_radiobutton_status : R.drawable.rf_list_radiobutton_status_dark);
            
            convertView.setTag(views);
        } else {
            views = (RadioViews) convertView.getTag();
        }
        // A missing name shows as the text null because of the string concatenation.
        views.name.setText("" + hashMap.get("name"));
        // isChecked is read through its string form, so an Integer 1 or the string "1" checks the
        // button; any other number or a missing key unchecks it, and a non-numeric value makes
        // parseInt throw.
        if (hashMap.get("isChecked") != null) {
            views.button.setChecked((Integer.parseInt("" + hashMap.get("isChecked")) == 1) ? true : false);
        } else {
            views.button.setChecked(false);
        }
        return convertView;
    }

    public class RadioViews {
        public TextView name;
        public RadioButton button;
    }

}

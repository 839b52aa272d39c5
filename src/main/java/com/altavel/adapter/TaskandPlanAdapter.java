/*
 * Shows a list of task or plan entries held as BSON objects, each row displaying its "title" and a
 * price label, with widgets cached in a TaskViewHolder tag.
 */
package com.altavel.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altavel.common.RemwordApp;
import com.altavel.util.Constants;

import java.util.ArrayList;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

public class TaskandPlanAdapter extends BaseAdapter {
	private Activity context = null;
	private LayoutInflater inflater = null;
	private RemwordApp mainApp = null;
	private ArrayList<BasicBSONObject> list = null;

	public TaskandPlanAdapter(Activity context, LayoutInflater inflater,
			RemwordApp mainApp, ArrayList<BasicBSONObject> list) {
		this.context = context;
		this.inflater = inflater;
		this.mainApp = mainApp;
		this.list = list;
	}

	/**
	 * Every row is disabled, so no row can be selected or clicked.
	 */
	public boolean isEnabled(int position) {
		return false;
	}

	public int getCount() {
		return list.size();
	}

	/**
	 * Returns the position itself, not the stored BSON object.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TaskViewHolder viewholder;
		if (convertView == null) {
			viewholder = new TaskViewHolder();
			convertView = inflater.inflate(R.layout.rf_task_plan_layout, null);
			viewholder.taskprice = (TextView) convertView
					.findViewById(R.id.rf_task_plan_price_info);
			viewholder.taskName = (TextView) convertView
					.findViewById(R.id.rf_task_plan_name);
			// The title color is picked once at inflation from Constants.isLight, black for the
			// light theme.
			viewholder.taskName.setTextColor(mainApp.getResources().getColor(Constants.isLight==true?R.color.black:R.color.descfontcolor));
			convertView.setTag(viewholder);
		} else {
			viewholder = (TaskViewHolder) convertView.getTag();
		}
		BasicBSONObject temp = list.get(position);
		viewholder.taskName.setText(temp.getString("title"));
		// A price of 0 shows the free label. Any other price is wrapped in the value label, so a
		// price of 30 shows 价值30元.
		if(temp.getInt("price")==0){
			viewholder.taskprice.setText("免费");
		}else{
			viewholder.taskprice.setText("价值"+temp.getString("price")+"元");
		}
		return convertView;
	}

	class TaskViewHolder {
		TextView taskName;
		TextView taskprice;
	}
}

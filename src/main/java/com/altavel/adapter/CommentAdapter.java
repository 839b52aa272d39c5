/*
 * Adapts a list of comment BSON objects to two-line list rows, reusing a recycled row when one is
 * given. The second line joins author, a star string and time, leaving out a missing author or
 * time.
 */
package com.altavel.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altavel.common.RemwordApp;

import java.util.ArrayList;

import org.bson.BasicBSONObject;

/**
 * Comment rows: the text, then author, rating (stars) and time.
 */
public class CommentAdapter extends BaseAdapter {
	private ArrayList<BasicBSONObject> comments;
	private Activity context;

	public CommentAdapter(ArrayList<BasicBSONObject> comments, Activity context, ListView listView, RemwordApp mainApp) {
		this.comments = comments;
		this.context = context;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = context.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
		BasicBSONObject comment = comments.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(comment.getString("content"));
		String user = comment.getString("user"), time = comment.getString("time");
		((TextView) convertView.findViewById(android.R.id.text2)).setText((user == null ? "" : user + "  ")
				+ "★★★★★".substring(0, Math.max(0, Math.min(5, comment.getInt("level", 0)))) + "  " + (time == null ? "" : time));
		return convertView;
	}
}

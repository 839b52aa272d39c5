/*
 * Builds the cloud dictionary lists into a given container, either as a single page of all rows
 * or, in mode 2, as one page per category fetched first from the engine. Each page loads its rows
 * in batches on a worker thread, using its current row count as the offset. Results come back
 * through the handler, which therefore runs on the thread that constructed this object. The host
 * clears and reloads every page through the same handler.
 */
package com.altavel.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.altavel.activity.BookIntroduction;
import com.altavel.adapter.CloudDictAdapter;
import com.altavel.common.RemwordApp;
import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitleProvider;

import java.util.ArrayList;
import java.util.List;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

/**
 * The cloud dictionary list, shown in the given container: mode 0 (guest page) the whole catalogue,
 * mode 2 (Clouddict) one page per category under a TitlePageIndicator, Back returning to the first.
 * Rows come in pages of 2, the footer button asking for the next. A dictionary row opens
 * BookIntroduction with request code 5; the host then posts 2 (clear) and 1 (reload).
 */
public class CloudDicts {
	private static final int CATEGORIES = 2152, LIMIT = 2;
	private RemwordApp mainApp;
	private Activity activity;
	private ViewPager pager;
	private TitlePageIndicator indicator;
	/**
	 * The handler and the pager adapter both read this list; it is only changed on the handler's
	 * thread.
	 */
	private ArrayList<Page> pages = new ArrayList<Page>();

	/** 1 reloads, 2 clears. */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message applies to all pages. Posting 2 then 1 empties each list and, because
			// more() offsets by the row count, reloads from the start.
			for (Page page : pages) {
				if (msg.what == 1) {
					page.more();
				} else if (msg.what == 2) {
					page.rows.clear();
					page.adapter.notifyDataSetChanged();
				}
			}
		}
	};

	public CloudDicts(final RemwordApp mainApp, Activity activity, View container, int mode) {
		this.mainApp = mainApp;
		this.activity = activity;
		// Any mode other than 2 gets one uncategorised page added straight to the container, with
		// no pager or indicator.
		if (mode != 2) {
			pages.add(new Page(null, null));
			((ViewGroup) container).addView(pages.get(0).list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return;
		}
		indicator = new TitlePageIndicator(activity);
		// Clicks on the centre title go to the activity only when it implements the listener.
		if (activity instanceof TitlePageIndicator.OnCenterItemClickListener)
			indicator.setOnCenterItemClickListener((TitlePageIndicator.OnCenterItemClickListener) activity);
		pager = new ViewPager(activity);
		((ViewGroup) container).addView(indicator, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((ViewGroup) container).addView(pager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		new Thread() {
			public void run() {
				final BasicBSONObject reply = mainApp.getBNData(CATEGORIES, null, null, null, null);
				handler.post(new Runnable() {
					@SuppressWarnings("unchecked")
					public void run() {
						// A reply without a list leaves the pager with zero pages.
						List<BasicBSONObject> list = (List<BasicBSONObject>) reply.get("list");
						for (int i = 0; list != null && i < list.size(); i++)
							pages.add(new Page(list.get(i).getString("id"), list.get(i).getString("name") + " (" + list.get(i).getInt("count") + ")"));
						// The adapter is set only after all pages exist, because getCount reads
						// the size of pages.
						pager.setAdapter(new Titles());
						indicator.setViewPager(pager);
					}
				});
			}
		}.start();
	}

	/** Back on a later category page returns to the first. */
	public boolean customBack() {
		// Returning false leaves Back to the activity, both in single-page mode and when the first
		// category is already shown.
		if (pager == null || pager.getCurrentItem() == 0)
			return false;
		indicator.setCurrentItem(0);
		return true;
	}

	/** The rows of one category (all of them when category is null), NETQUERYDATA type 3 with an empty key. */
	private class Page {
		final String category, title;
		final ArrayList<BasicBSONObject> rows = new ArrayList<BasicBSONObject>();
		final ListView list = new ListView(activity);
		final CloudDictAdapter adapter = new CloudDictAdapter(rows, activity, activity.getLayoutInflater(), list);
		final View footer = activity.getLayoutInflater().inflate(R.layout.rf_search_dictionary, null);
		final View button = footer.findViewById(R.id.search_initnet_select_button), bar = footer.findViewById(R.id.search_initnet_select_Sp);

		Page(String category, String title) {
			this.category = category;
			this.title = title;
			// The footer sits after the rows, so click positions index rows directly, and the
			// false flag keeps the footer from being selected.
			list.addFooterView(footer, null, false);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					BasicBSONObject dict = rows.get(position);
					Bundle bundle = new Bundle();
					bundle.putString("dict_id", dict.getString("id"));
					bundle.putString("name", dict.getString("name"));
					bundle.putString("useLimit", "part");
					bundle.putString("publish", dict.getString("publish"));
					// The flag is set on the app before launch, and request code 5 is what the
					// host matches when the screen returns.
					mainApp.isIntoBookIntroduction = true;
					Intent intent = new Intent(activity, BookIntroduction.class);
					intent.putExtra("dict_info", bundle);
					activity.startActivityForResult(intent, 5);
				}
			});
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					more();
				}
			});
			// Each page starts loading its first batch as soon as it is created.
			more();
		}

		/** The next rows, off the UI thread; the button shows again while there are more (or the request failed). */
		void more() {
			// The button is hidden and the spinner shown until the reply arrives, so a second tap
			// cannot start an overlapping request.
			button.setVisibility(View.INVISIBLE);
			bar.setVisibility(View.VISIBLE);
			// The offset is the number of rows already held: with 4 rows, the next request asks
			// for skip 4 and limit 2.
			final int skip = rows.size();
			new Thread() {
				public void run() {
					final BasicBSONObject reply = mainApp.getBNData(mainApp.NETQUERYDATA, new String[] { "key", "category" },
							new String[] { "", category }, new String[] { "skip", "limit", "type" }, new int[] { skip, LIMIT, 3 });
					handler.post(new Runnable() {
						@SuppressWarnings("unchecked")
						public void run() {
							if (reply.get("list") != null)
								rows.addAll((List<BasicBSONObject>) reply.get("list"));
							bar.setVisibility(View.INVISIBLE);
							// The button comes back after a failed request so the user can retry,
							// or while the engine reports more rows with goon 1; otherwise it is
							// removed.
							button.setVisibility(reply.getInt("ok") != 1 || reply.getInt("goon", 0) == 1 ? View.VISIBLE : View.GONE);
							adapter.notifyDataSetChanged();
						}
					});
				}
			}.start();
		}
	}

	private class Titles extends PagerAdapter implements TitleProvider {
		public int getCount() {
			return pages.size();
		}

		public String getTitle(int position) {
			return pages.get(position).title;
		}

		public boolean isViewFromObject(View view, Object object) {
			// Pages are matched by their ListView, which is the object instantiateItem returns.
			return view == object;
		}

		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages.get(position).list);
			return pages.get(position).list;
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}

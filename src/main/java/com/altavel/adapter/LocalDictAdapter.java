/*
 * Binds each locally stored dictionary to a list row showing its name, owner, expiry, read and
 * total entry counts, cover image and download state. getView inflates and themes a row once and
 * keeps its views in a LocalLexiconViewHolder stored as the row tag. On every call it refills that
 * row from the Dict at the position. A cached cover is set at once; otherwise a placeholder is
 * shown, and the callback later finds the row's ImageView through the list by its id tag. Download
 * state comes from the app's running DownDictThread for the dictionary, or else from the Dict's
 * saved progress fraction, and MBaseAdapter.getView is called last to paint the pressed-row
 * background.
 */
package com.altavel.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altavel.bean.localdict.Dict;
import com.altavel.common.RemwordApp;
import com.altavel.tools.LoadImageAysnc;
import com.altavel.tools.thread.DownDictThread;
import com.altavel.util.Constants;

import java.lang.ref.SoftReference;
import java.text.DecimalFormat;
import java.util.ArrayList;

import panso.remwordfour.R;

public class LocalDictAdapter extends MBaseAdapter {
	private RemwordApp mainApp = null;
	private String TAG = "LocalDictAdapter";
	/**
	 * Formats percentages with exactly two decimals, so a fraction of 0.4567 times 100 prints as
	 * 45.67.
	 */
	private DecimalFormat dcmFmt = new DecimalFormat("0.00");
	private ArrayList<Dict> localList = null;
	private Activity context = null;
	/**
	 * Holds the count of the row most recently bound; getView overwrites it for each row and uses
	 * it only to decide whether the red mark shows.
	 */
	int mCount = 0;

	/**
	 * The cover callback searches this list by tag, so it must be the same ListView this adapter
	 * feeds, or late covers find no view and are not applied.
	 */
	private ListView bookListView;
	private LayoutInflater inflater;

	private LoadImageAysnc loadImageAysnc;

	/**
	 * Views of one row, looked up once at inflation and reused through the row's tag so that
	 * recycled rows skip findViewById.
	 */
	class LocalLexiconViewHolder {
		TextView LocalBook_Name;// 本地词典名称
		TextView EntryReadCount;// 已读词条数量
		TextView DictEntryCount;// 词典总词条数量
		TextView dictUserPublic;//用户----公共
		TextView expirationTime;//到期str
		TextView CurrentEntryCount;
		TextView DownloadStatus;
		TextView DownloadProgress;
		ProgressBar DownloadProgressBar;
		ImageView DownLoadMarks;
		ImageView localBookCover;
		/**
		 * Exactly one of these two layouts is made visible on each bind: the second while a
		 * download is running, waiting or paused part-way, and this one otherwise.
		 */
		RelativeLayout Book_Layout_Default;
		RelativeLayout Book_Layout_Two;
	}

	/**
	 * Keeps the caller's list itself rather than a copy. The context must be an Activity whose
	 * Application is a RemwordApp, or the cast fails.
	 */
	public LocalDictAdapter(ArrayList<Dict> localList, ListView bookListView, Activity context) {
		super();
		this.localList = localList;
		this.bookListView = bookListView;
		this.context = context;
		inflater = this.context.getLayoutInflater();
		mainApp = (RemwordApp) context.getApplication();
		loadImageAysnc = new LoadImageAysnc(mainApp);
	}

	@Override
	public int getCount() {
		return localList != null ? localList.size() : 0; // 判断列表是否为空，如果为空，返回0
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
		LocalLexiconViewHolder viewHolder = null;// 单项条目控件总装饰类
		// A null convertView means a fresh row: inflate it, look up its views and apply the light
		// or dark theme, which is chosen from Constants.isLight only here at inflation.
		if (convertView == null) {
			viewHolder = new LocalLexiconViewHolder();
			convertView = inflater.inflate(R.layout.rf_locallexicon_item_detail_row, null);
			viewHolder.localBookCover = (ImageView) convertView.findViewById(R.id.rf_local_book_cover);
			viewHolder.DownLoadMarks = (ImageView) convertView.findViewById(R.id.rf_download_update_mark);
			viewHolder.Book_Layout_Default = (RelativeLayout) convertView.findViewById(R.id.layout_two_one2_1);
			viewHolder.Book_Layout_Two = (RelativeLayout) convertView.findViewById(R.id.layout_two_two2_2);
			viewHolder.LocalBook_Name = (TextView) convertView.findViewById(R.id.rf_localbook_name);
			viewHolder.EntryReadCount = (TextView) convertView.findViewById(R.id.rf_entry_read_count);// 已经读了多少词条
			viewHolder.DictEntryCount = (TextView) convertView.findViewById(R.id.rf_dict_entry_count);// 本地词典条目总数
			viewHolder.expirationTime = (TextView) convertView.findViewById(R.id.rf_dict_expiration_time);
			viewHolder.dictUserPublic = (TextView) convertView.findViewById(R.id.rf_dict_user_public);

			/***************************************************************************************/
			/*********************************** 下面是图标使用说明 ***********************************/
			/***************************************************************************************/
			/* 下载进度条 */
			viewHolder.DownloadProgressBar = (ProgressBar) convertView.findViewById(R.id.rf_dict_download_progress);
			/* 下载状态文字 */
			viewHolder.DownloadStatus = (TextView) convertView.findViewById(R.id.rf_dict_download_status);
			/* 下载百分比数字 */
			viewHolder.DownloadProgress = (TextView) convertView.findViewById(R.id.rf_dict_loading_progress_text);

			viewHolder.LocalBook_Name.setTextColor(mainApp.getResources().getColorStateList(Constants.isLight ? R.drawable.rf_listview_item_text_title_status
					: R.drawable.rf_listview_item_text_title_status_dark));
			viewHolder.EntryReadCount.setTextColor(mainApp.getResources().getColorStateList(Constants.isLight ? R.drawable.rf_listview_item_text_info_status
					: R.drawable.rf_listview_item_text_info_status_dark));
			viewHolder.DictEntryCount.setTextColor(mainApp.getResources().getColorStateList(Constants.isLight ? R.drawable.rf_listview_item_text_info_status
					: R.drawable.rf_listview_item_text_info_status_dark));
			viewHolder.expirationTime.setTextColor(mainApp.getResources().getColorStateList(Constants.isLight ? R.drawable.rf_listview_item_text_info_status
					: R.drawable.rf_listview_item_text_info_status_dark));
			viewHolder.dictUserPublic.setTextColor(mainApp.getResources().getColorStateList(Constants.isLight ? R.drawable.rf_listview_item_text_info_status
					: R.drawable.rf_listview_item_text_info_status_dark));

			/*******************************************************************************************/
			/************************************** 图片的名称设定 **************************************/
			/*******************************************************************************************/
			((ImageView) convertView.findViewById(R.id.rf_dict_press_marks)).setBackgroundResource(Constants.isLight ? R.drawable.rf_dict_public_name : R.drawable.rf_dict_public_name_dark);
			((ImageView) convertView.findViewById(R.id.local_entry_view)).setBackgroundResource(Constants.isLight ? R.drawable.rf_entry_count : R.drawable.rf_entry_count_dark);
			((ImageView) convertView.findViewById(R.id.entry_read_view)).setBackgroundResource(Constants.isLight ? R.drawable.rf_readed : R.drawable.rf_readed_dark);
			((ImageView) convertView.findViewById(R.id.rf_expiration_time)).setBackgroundResource(Constants.isLight ? R.drawable.expiration_time : R.drawable.expiration_time_dark);
			convertView.setTag(viewHolder);
		} else {// 如果有这个view的话，则不需要新创建，只需刷新一下即可
			viewHolder = (LocalLexiconViewHolder) convertView.getTag();
		}

		// Everything below runs for new and recycled rows alike, which is why each branch sets
		// visibility, progress and text explicitly instead of relying on earlier values.
		Dict temp = localList.get(position);
		mCount = temp.count;
		viewHolder.LocalBook_Name.setText(temp.name);
		viewHolder.dictUserPublic.setText(" " + temp.user);
		viewHolder.expirationTime.setText(" " + temp.expire);
		viewHolder.EntryReadCount.setText(" " + temp.read_count);
		viewHolder.DictEntryCount.setText(" " + temp.total_count);

		// Tag the cover with the dictionary id so the async callback can find this exact
		// ImageView; a recycled row is retagged, so a late image for its old dictionary no longer
		// matches.
		viewHolder.localBookCover.setTag(temp.id);
		SoftReference<Bitmap> drawable = loadImageAysnc.loadImage(temp.name, temp.id, temp.logo, temp.logo_md5, callBack);
		// A non-null reference with a live bitmap means the cover is already cached; otherwise the
		// placeholder stays until the callback replaces it.
		if (drawable != null && drawable.get() != null) {
			viewHolder.localBookCover.setImageBitmap(drawable.get());
		} else {
			viewHolder.localBookCover.setBackgroundResource(R.drawable.cloud_dict_image);
			viewHolder.localBookCover.setImageResource(R.drawable.cloud_dict_image);
		}

		// Only a positive count shows the mark; zero or a negative count hides it.
		if (mCount > 0)
			viewHolder.DownLoadMarks.setVisibility(View.VISIBLE);// 设置显示红标
		else
			viewHolder.DownLoadMarks.setVisibility(View.GONE);

		// Ask the app for this dictionary's download thread; null means no download is active, and
		// the saved progress fraction decides the display instead.
		DownDictThread thread = mainApp.traversingDictThread(temp.id);
		// isimport == 2: 词典正在下载
		if (thread != null && thread.data.isimport == 2) {
			viewHolder.Book_Layout_Default.setVisibility(View.GONE);
			viewHolder.Book_Layout_Two.setVisibility(View.VISIBLE);
			// A step above zero means the transfer has begun, so the bar is determinate with max
			// total and value current; otherwise the download is queued and gets an indeterminate
			// bar with the waiting text.
			if (thread.data.step > 0) {
				viewHolder.DownloadProgressBar.setIndeterminate(false);
				viewHolder.DownloadProgress.setText(thread.data.down_progress_text);// 显示下载百分比
				viewHolder.DownloadProgressBar.setMax(thread.data.total);
				viewHolder.DownloadProgressBar.setProgress(thread.data.current);
				// Until hava_save is true, the status shows the saving-data string rather than the
				// thread's text_status.
				if (thread.data.hava_save)
					viewHolder.DownloadStatus.setText(thread.data.text_status);// 显示下载情况
				else
					viewHolder.DownloadStatus.setText(mainApp.getResources().getString(R.string.saving_data));
				viewHolder.DownLoadMarks.setBackgroundResource(R.drawable.rf_download_pause);// 显示下载标志;
			} else {
				viewHolder.DownloadProgressBar.setMax(0);
				viewHolder.DownloadProgressBar.setProgress(0);
				viewHolder.DownloadProgressBar.setIndeterminate(true);
				viewHolder.DownloadProgress.setText("");
				viewHolder.DownLoadMarks.setBackgroundResource(R.drawable.rf_dict_wait_load_status);
				viewHolder.DownloadStatus.setText(mainApp.getResources().getString(R.string.waitfor_download));// 显示下载情况
			}
		} else {
			// Clear the indeterminate mode that a recycled row may still carry from the waiting
			// case above.
			viewHolder.DownloadProgressBar.setIndeterminate(false);
			// Only a fraction strictly between 0 and 1 counts as paused part-way; exactly 0 or 1
			// falls through to the normal layout.
			if (temp.progress > 0 && temp.progress < 1) {
				viewHolder.Book_Layout_Default.setVisibility(View.GONE);
				viewHolder.Book_Layout_Two.setVisibility(View.VISIBLE);
				viewHolder.DownLoadMarks.setBackgroundResource(R.drawable.rf_dict_wait_load_status);// 显示下载标志;
				viewHolder.DownloadStatus.setText(mainApp.getResources().getString(R.string.hava_pause));// 显示下载情况
				// Scaling to a 0–10000 bar keeps two decimals: progress 0.4567 gives
				// setProgress(4567) and the text 45.67％.
				viewHolder.DownloadProgressBar.setMax(10000);
				viewHolder.DownloadProgressBar.setProgress((int) (temp.progress * 10000));
				mainApp.mainLog(Log.WARN, TAG, "progress = " + temp.progress + ",  " + (temp.progress * 100) + "%");
				viewHolder.DownloadProgress.setText(dcmFmt.format(temp.progress * 100) + "％");// 显示下载百分比
			} else {
				viewHolder.DownLoadMarks.setBackgroundResource(R.drawable.rf_book_synchronize_refresh);// 显示下载标志;
				viewHolder.DownloadProgressBar.setMax(0);
				viewHolder.DownloadProgressBar.setProgress(0);
				viewHolder.DownloadProgress.setText("");// 显示下载百分比
				viewHolder.DownloadStatus.setText("");// 显示下载情况
				viewHolder.Book_Layout_Default.setVisibility(View.VISIBLE);
				viewHolder.Book_Layout_Two.setVisibility(View.GONE);
			}
		}
		// Called only for its side effect of painting the pressed-row background on convertView;
		// its return value is ignored.
		super.getView(position, convertView, parent);
		return convertView; // 返回一个初始化完毕的Layout对象
	}

	/** 异步显示图片 */
	private LoadImageAysnc.ImageCallBack callBack = new LoadImageAysnc.ImageCallBack() {
		@Override
		public void imageLoaded(String id, SoftReference<Bitmap> drawable) {
			// Look up the cover by the id tag set in getView; null means the row scrolled away or
			// was rebound, so nothing is drawn.
			ImageView imageViewTag = (ImageView) bookListView.findViewWithTag(id);
			if (imageViewTag != null) {
				if (drawable != null && drawable.get() != null) {
					imageViewTag.setImageBitmap(drawable.get());
				} else {
					imageViewTag.setBackgroundResource(R.drawable.cloud_dict_image);
					imageViewTag.setImageResource(R.drawable.cloud_dict_image);
				}
			}
		}
	};
}

/*
 * Shows the user's dictionaries that have learning tasks, and offers a second page for picking a
 * dictionary and setting its learning plan. onResume sends message 1 to the handler, which fetches
 * the task list on a worker thread and refills planList on the UI thread for ImageTextAdapter. The
 * menu item flips MainFlipper to the setup page. There, tapping linear1 fetches selectable
 * dictionaries into dictslist through message 2 and shows a radio chooser. Tapping linear2 opens
 * DictLearnPlanDialog for the row at selectindex; its callback writes a summary, marks
 * isSetsuccess, reloads the list and flips back. Leaving by back or home returns result code 2
 * carrying isSetsuccess.
 */
package com.altavel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.LayoutParams;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.adapter.MBaseAdapter;
import com.altavel.adapter.RadioButtonAdapter;
import com.altavel.dialog.ButtonDialog;
import com.altavel.dialog.DictLearnPlanDialog;
import com.altavel.dialog.ProgressBarDialog;
import com.altavel.tools.LoadImageAysnc;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

import panso.remwordfour.R;

@SuppressLint("NewApi")
public class AddLearnPlan extends RemwordActionbarActivity {

	/**
	 * Alias for the activity, used inside anonymous listeners where this would mean the listener.
	 */
	private Activity context = this;
	private ActionBar actionbar = null;
	private ImageTextAdapter iadpter = null;
	private ListView listView;
	private TextView learnPlanEmptyInfo;
	/**
	 * Backs ImageTextAdapter by reference, so it is always emptied and refilled in place, never
	 * reassigned.
	 */
	private BasicBSONList planList = new BasicBSONList();
	private LayoutInflater inflater = null;
	/**
	 * Child 0 is the plan list and child 1 is the setup page; onKeyDown checks for child 1.
	 */
	private ViewFlipper MainFlipper = null;
	/**
	 * Read by onCreateOptionsMenu; showItemAnimation toggles it and then calls
	 * invalidateOptionsMenu, so the menu item appears only on the list page.
	 */
	private boolean IsShowMenu = true;
	
	private ProgressBarDialog mProgress;
	private ArrayList<HashMap<String,Object>> dictslist = new ArrayList<HashMap<String, Object>>(); //子词典Adapter数据
	private ArrayList<String> dictslistkey = new ArrayList<String>();
	/**
	 * Index into dictslist of the chosen dictionary; read by linear2, confirm and the plan
	 * callback, so it must stay below dictslist.size().
	 */
	private int selectindex = 0;
	
	private View saveView;			// 保存按钮显示布局
	private ImageButton createbutton;	
	
	private ListView dictListView;
	private ButtonDialog listDicts;	//选择词典列表对话框
	private RadioButtonAdapter dictsAdapter;
	private LinearLayout.LayoutParams params;
	
	private LinearLayout linear1;
	private LinearLayout linear2;

	private LoadImageAysnc loadImageAysnc = null;

	/**
	 * Sent back to the caller as the "isSetsuccess" extra when the activity finishes.
	 */
	private boolean isSetsuccess = false;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (IsShowMenu == true)
			menu.add(0, 1, 0, mainApp.getString(R.string.learnplanmemo))
					.setIcon(
							isLight ? R.drawable.rf_learn_addplan_light
									: R.drawable.rf_learn_addplan_dark)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			
			// Clears the chooser rows and selection before the setup page opens, so an earlier
			// choice does not carry over.
			dictslist.removeAll(dictslist);
			selectindex = 0;
			plan_select1.setText("您还没有添加学习词典");
			plan_set2.setText("还没有设置学习计划。");
			
			showItemAnimation(1);
			break;
		case android.R.id.home:
			// Same result code and extra as the back key on the list page.
			setResult(2, new Intent().putExtra("isSetsuccess", isSetsuccess));
			finish();
			break;
		default:
			;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 为系统设置异常处理
		Thread.setDefaultUncaughtExceptionHandler(new com.altavel.catchexception.UncaughtExceptionHandler(
				this));

		inflater = getLayoutInflater();
		setContentView(R.layout.rf_addlearnplan);
		loadImageAysnc = new LoadImageAysnc(mainApp);
		actionbar = getSupportActionBar();
		actionbar.setLogo(R.drawable.rf_learnplanlog);
		actionbar.setDisplayShowTitleEnabled(true);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setTitle(mainApp.getString(R.string.learnplanmemo));

		linear1 = (LinearLayout) findViewById(R.id.rf_plan_select);
		plan_select1 = (TextView) findViewById(R.id.rf_plan_select1);
		linear2 = (LinearLayout) findViewById(R.id.rf_learnplanset);
		plan_set2 = (TextView) findViewById(R.id.rf_plan_set2);
		listView = (ListView) findViewById(R.id.rf_addlearnplan_list);
		learnPlanEmptyInfo = (TextView) findViewById(R.id.rf_learnplan_empty_info);

		MainFlipper = (ViewFlipper) findViewById(R.id.rf_learnplan_flipper);
		
		saveView = getLayoutInflater().inflate(R.layout.rf_dict_comment_btn,
				null);
		createbutton = (ImageButton) saveView
				.findViewById(R.id.rf_user_send_commentview);
		createbutton
				.setImageDrawable(getResources()
						.getDrawable(
								isLight ? R.drawable.abs__ic_cab_done_holo_light
										: R.drawable.abs__ic_cab_done_holo_dark));
		 createbutton.setVisibility(View.GONE);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Clears only the horizontal gravity bits, then sets RIGHT, so the custom view sits at the
		// right of the action bar.
		lp.gravity = (lp.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK)
				| Gravity.RIGHT;

		actionbar.setCustomView(saveView, lp);
		saveView.setVisibility(View.GONE);
		
		mProgress = new ProgressBarDialog(this);

		iadpter = new ImageTextAdapter(R.layout.rf_addlearnplan_list_item,
				planList, inflater);

		listView.setAdapter(iadpter);
		listView.setOnItemClickListener(onItemClick);

		dictListView = new ListView(this);
		dictListView.setCacheColorHint(getResources().getColor(R.color.transparent_background1));
		dictListView.setDivider(mainApp.getDrawable(this, R.drawable.rf_noteslistline)); //设置ListView分隔线
		params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Replaces the field's initial list before the chooser adapter is built, so the adapter
		// and the handler share this instance.
		dictslist = new ArrayList<HashMap<String,Object>>();
		dictsAdapter = new RadioButtonAdapter(this, dictslist);
		dictListView.setAdapter(dictsAdapter);
		dictListView.setLayoutParams(params);
		dictListView.setOnItemClickListener(itemClickListener);
		listDicts = new ButtonDialog(this);
		listDicts.setView(dictListView);
		listDicts.setTitle(getString(R.string.selectdicts));
		// Confirm and cancel share onClicklistener, which tells them apart by view id.
		listDicts.setConfirm(getString(R.string.confirm), onClicklistener);
		listDicts.setCancel(getString(R.string.cancel), onClicklistener);
		listDicts.setOnCancelListener(cancelListener);
		
		linear1.setOnClickListener(onClicklistener);
		linear2.setOnClickListener(onClicklistener);
	}
	
	/**
	 * Created on the UI thread, so messages run there. 0 only hides the progress dialog, 1 reloads
	 * the plan list, and 2 fills the chooser from a response in msg.obj.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					mProgress.hide();
					break;
				case 1:
					mProgress.show();
					new Thread() {
						public void run() {
							// The blocking request runs off the UI thread and asks for type 1, the
							// dictionaries that already have tasks.
							BasicBSONObject tempObject = mainApp.getBNData(
									mainApp.LISTTASKDicts, null, null,
									new String[] { "type" }, new int[] { 1 });
							mainApp.mainLog(Log.WARN, "AddLearnPlan",
									"" + tempObject);
							// Any positive "ok" counts as success; otherwise message 0 hides the
							// progress and the shown list stays unchanged.
							if (tempObject.getInt("ok") > 0) {
								final BasicBSONList templist = (BasicBSONList) tempObject
										.get("list");
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The list is replaced on the UI thread because the
										// adapter reads planList while drawing.
										planList.removeAll(planList);
										planList.addAll(templist);
										iadpter.notifyDataSetChanged();
										
										if (planList.size() > 0)
											learnPlanEmptyInfo.setVisibility(View.GONE);
										else
											learnPlanEmptyInfo.setVisibility(View.VISIBLE);
										
										mProgress.dismiss();
									}
								});
							} else {
								handler.sendEmptyMessage(0);
							}
						}
					}.start();
					break;
				case 2:
					mProgress.hide();
					if (msg.obj != null) {
						// Each "list" entry carries an "info" map that becomes one chooser row.
						// The cast relies on BasicBSONObject being a map.
						ArrayList<BasicBSONObject> unSetPlanList = (ArrayList<BasicBSONObject>) ((BasicBSONObject) msg.obj).get("list");

						dictslist.removeAll(dictslist);
						for (BasicBSONObject temp : unSetPlanList) {
							dictslist.add((HashMap<String, Object>) temp
									.get("info"));
						}

						// With more than 3 dictionaries the chooser is capped at 208dp and
						// scrolls.
						params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
								dictslist.size() > 3 ? mainApp.dip2px(context, 208) : LayoutParams.WRAP_CONTENT);
						dictListView.setLayoutParams(params);

						// Only the row at selectindex is marked.
						if (selectindex >= dictslist.size())
							selectindex = 0;
						// Example: with 2 rows and selectindex 3, the index resets to 0, so row 0
						// gets isChecked 1 and row 1 gets 0.
						for (int i = 0; i < dictslist.size(); i++) {
							if (i == selectindex) {
								(dictslist.get(i)).put("isChecked", 1);
							} else {
								(dictslist.get(i)).put("isChecked", 0);
							}
						}

						dictsAdapter.notifyDataSetChanged();

						// The dialog opens only when there is something to choose; otherwise a
						// toast says no dictionary is available.
						if (dictslist.size() > 0)
							listDicts.show();
						else
							DisplayToast("当前没有可以添加任务的词典");
					}
					break;
				}
			}
		}
	};
	
	/**
	 * Handles linear1, linear2 and the chooser's confirm and cancel buttons. The first chain
	 * compares views, and the second is checked separately by id.
	 */
	View.OnClickListener onClicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mainApp.mainLog(Log.WARN, "AddLearnPlan", "view : " + v);
			if (v.equals(linear1)) {
				mProgress.show();
				new Thread() {
					public void run() {
						// Asks for type 0 dictionaries. Unlike message 1, success here needs "ok"
						// to equal exactly 1.
						BasicBSONObject tempObject = mainApp.getBNData(
								mainApp.LISTTASKDicts, null, null,
								new String[] { "type" }, new int[] { 0 });
						mainApp.mainLog(Log.WARN, "AddLearnPlan",
								"501任务词典:" + tempObject);
						if (tempObject.getInt("ok") == 1) {
							Message msg = handler.obtainMessage();
							msg.what = 2;
							msg.obj = tempObject;
							msg.sendToTarget();
						} else {
							handler.sendEmptyMessage(0);
						}
					}
				}.start();
			} else if (v.equals(linear2)) {
				// Without a chosen row, for example after cancel cleared dictslist, the tap does
				// nothing.
				if (dictslist.size() > 0 && dictslist.size() > selectindex) {
					String dict_id = dictslist.get(selectindex).get("id") + "";
					DictLearnPlanDialog dialog = new DictLearnPlanDialog(
							context, mainApp, dict_id);

					dialog.setOnCallBackListener(new DictLearnPlanDialog.onCallbackListener() {
						@Override
						public void listerner(int reviewType, int reviewCount,
								int reviewBegin, int reviewEnd) {
							// Type 1 is a daily count. Days round up: total_count 100 and
							// reviewCount 30 give 100 % 30 = 10, so 100 / 30 + 1 = 4 days. A count
							// of 0 shows the not-set text and avoids dividing by zero.
							if (reviewType == 1) {
								int total_count = Integer.parseInt(dictslist
										.get(selectindex).get("total_count")
										+ "");
								if (reviewCount == 0)
									plan_set2.setText("还没有设置学习计划。");
								else if (total_count % reviewCount == 0)
									plan_set2.setText("每天学习" + reviewCount + "条，"
											+ "总共需要" + total_count
											/ reviewCount + "完成");
								else
									plan_set2
											.setText("每天学习" + reviewCount + "条，"
													+ "总共需要" + (total_count
															/ reviewCount + 1)
													+ "完成");
								isSetsuccess = true;
							} else if (reviewType == 2) {
								// Type 2 is a date range; begin and end are seconds, multiplied by
								// the long 1000l so the product does not overflow int.
								SimpleDateFormat format = new SimpleDateFormat(
										"yyyy-MM-dd ");
								GregorianCalendar gc = new GregorianCalendar();
								gc.setTimeInMillis(reviewBegin * 1000l);
								String start = format.format(gc.getTime());

								gc.setTimeInMillis(reviewEnd * 1000l);
								String end = format.format(gc.getTime());
								plan_set2.setText("复习日期：" + start + "到" + end);
								isSetsuccess = true;
							}
							// This runs for every reviewType, not only 1 and 2: the list reloads
							// and the flipper returns to the list page.
							handler.sendEmptyMessage(1);
							showItemAnimation(0);
						}
					});
				}
			}

			// Confirm copies the selected row's name into plan_select1. Cancel empties dictslist,
			// which disables linear2 until a new choice is made.
			if (v.getId() == listDicts.confirm.getId()) {
				plan_select1.setText(dictslist.get(selectindex).get("name")
						+ "");
				listDicts.dismiss();
			} else if (v.getId() == listDicts.cancel.getId()) {
				dictslist.removeAll(dictslist);
				listDicts.dismiss();
			}
		}
	};
	/**
	 * Back or an outside touch on the chooser acts like its cancel button.
	 */
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			dictslist.removeAll(dictslist);
			listDicts.dismiss();
		}
	};

	/**
	 * Editing an existing plan from the list: the callback only marks success and reloads the
	 * list, with no page flip.
	 */
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			BasicBSONObject tmap = (BasicBSONObject) planList.get(arg2);
			tmap = (BasicBSONObject) tmap.get("info");
			String dict_id = tmap.getString("id");
			DictLearnPlanDialog dialog = new DictLearnPlanDialog(context,
					mainApp, dict_id);
			dialog.setOnCallBackListener(new DictLearnPlanDialog.onCallbackListener() {
				@Override
				public void listerner(int reviewType, int reviewCount,  int reviewBegin, int reviewEnd) {
					isSetsuccess = true;
					handler.sendEmptyMessage(1);
				}
			});
		}
	};
	
	/**
	 * Radio behaviour: exactly the tapped row gets isChecked 1, and it becomes selectindex.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
			for(int i=0;i<dictslist.size();i++)
			{
				if (arg2 == i) {
					(dictslist.get(i)).put("isChecked", 1);
					selectindex = i;
				} else {
					(dictslist.get(i)).put("isChecked", 0);
				}
			}
			dictsAdapter.notifyDataSetChanged();
		}
	};

	private TextView plan_select1 = null;
	private TextView plan_set2 = null;

	@Override
	protected void onResume() {
		// Runs on first start too, so the list always loads when the activity becomes visible.
		handler.sendEmptyMessage(1);
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On the setup page, back returns to the list instead of leaving the activity.
			if (MainFlipper.getDisplayedChild() == 1) {
				showItemAnimation(0);
			} else {
				Intent intent = new Intent();
				intent.putExtra("isSetsuccess", isSetsuccess);
				setResult(2, intent);
				finish();
			}
		}

		return false;
	}
	
	/**
	 * Flag 0 shows the previous child (the list) with the menu shown and the done view hidden. Any
	 * other flag shows the next child and reverses both.
	 */
	private void showItemAnimation(int flag) {
		if (flag == 0) {
			MainFlipper
					.setInAnimation(this, R.anim.slide_left_in);
			MainFlipper.setOutAnimation(this,
					R.anim.slide_right_out);
			MainFlipper.showPrevious();
			IsShowMenu = true;
			saveView.setVisibility(View.GONE);
			actionbar.setTitle(mainApp.getString(R.string.learnplanmemo));
			
		} else {
			MainFlipper
					.setInAnimation(this, R.anim.slide_right_in);
			MainFlipper.setOutAnimation(this,
					R.anim.slide_left_out);
			MainFlipper.showNext();
			IsShowMenu = false;
			saveView.setVisibility(View.VISIBLE);
			actionbar.setTitle(mainApp.getString(R.string.forumlateplan));
			
		}
		invalidateOptionsMenu();
	}
	
	private void DisplayToast(String str) {
		mainApp.getToast(str).show();
	}

	/**
	 * Row views cached in each convertView's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView iview;
		TextView text1;
		TextView text2;
		TextView text3;
	}

	/**
	 * Renders planList entries. Counts and days come from each entry; name, id and logo come from
	 * its "info" object.
	 */
	public class ImageTextAdapter extends MBaseAdapter {

		private int resource;
		private LayoutInflater mInflater;
		BasicBSONList itemInfos;

		public ImageTextAdapter(int resource, BasicBSONList list,
				LayoutInflater mInflater) {
			this.resource = resource;
			this.itemInfos = list;
			this.mInflater = mInflater;
		}

		@Override
		public Object getItem(int position) {
			return itemInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// Only a fresh row is inflated and themed; recycled rows keep their colours and get
			// new data below.
			if (convertView == null) {
				convertView = mInflater.inflate(this.resource, null);
				holder = new ViewHolder();
				holder.iview = (ImageView) convertView
						.findViewById(R.id.rf_addlearnplan_img);
				holder.text1 = (TextView) convertView
						.findViewById(R.id.rf_addlearnplan_title);
				holder.text2 = (TextView) convertView
						.findViewById(R.id.rf_addlearnplan_text1);
				holder.text3 = (TextView) convertView
						.findViewById(R.id.rf_addlearnplan_text2);

				convertView.setBackgroundResource(R.drawable.rf_list_click_color_status);
				holder.text1
						.setTextColor(getResources()
								.getColorStateList(
										isLight ? R.drawable.rf_listview_item_text_title_status
												: R.drawable.rf_listview_item_text_title_status_dark));
				holder.text2
						.setTextColor(getResources()
								.getColorStateList(
										isLight ? R.drawable.rf_listview_item_text_info_status
												: R.drawable.rf_listview_item_text_info_status_dark));
				holder.text3
						.setTextColor(getResources()
								.getColorStateList(
										isLight ? R.drawable.rf_listview_item_text_info_status
												: R.drawable.rf_listview_item_text_info_status_dark));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			BasicBSONObject object = (BasicBSONObject) itemInfos.get(position);
			BasicBSONObject infoObj = (BasicBSONObject) object.get("info");
			holder.iview.setImageResource(R.drawable.rf_need_review_img);

			String name = infoObj.getString("name");
			String id = infoObj.getString("id");
			// The id tag lets callBack find the row with findViewWithTag. A recycled row's tag is
			// overwritten, so a late image only reaches a row still showing that id.
			holder.iview.setTag(id);
			String logo = infoObj.getString("logo");
			String logo_md5 = infoObj.getString("logo_md5");

			
			holder.text1.setText(name);
			
			holder.text2.setText("每日学习："
					+ object.getInt("reviewcount")
					+ "\n还剩："
					+ object.getInt("remaindays") + "天");
			
			holder.text3.setText("词条数量："
					+ object.getInt("wordcount")
					+ "\n总共需要：" 
					+ object.getInt("totaldays") + "天");

			// 异步加载图像
			SoftReference<Bitmap> drawable = loadImageAysnc.loadImage(name,
					id, logo, logo_md5, callBack);

			// 如果缓存没有图像则加载默认图片
			if (drawable == null) {
				holder.iview.setBackgroundResource(R.drawable.cloud_dict_moren);
				holder.iview.setImageResource(R.drawable.cloud_dict_moren);
			} else {
				holder.iview.setImageBitmap(drawable.get());
			}

			super.getView(position, convertView, parent);
			return convertView;
		}

		@Override
		public int getCount() {
			return itemInfos.size();
		}

	}
	
	@Override
	protected void onDestroy()
	{
		// Dismisses the progress dialog so its window is not left attached once the activity is
		// destroyed.
		if(mProgress != null)
			mProgress.dismiss();
		super.onDestroy();
	}

	private LoadImageAysnc.ImageCallBack callBack = new LoadImageAysnc.ImageCallBack() {
		/**
		 * 异步加载图像的回调方法
		 */
		public void imageLoaded(String id,
				SoftReference<Bitmap> imageBitmap) {
			// Null when no visible row carries this id anymore, in which case the image is
			// dropped.
			ImageView imageViewTag = (ImageView) listView.findViewWithTag(id);
			if (imageViewTag != null) {
				if (imageBitmap == null || imageBitmap.get() == null) {// 加载不到图像，设置为默认图片
					imageViewTag.setBackgroundResource(R.drawable.cloud_dict_image);
					imageViewTag
							.setImageResource(R.drawable.cloud_dict_image);
				} else
					imageViewTag.setImageBitmap(imageBitmap.get());
			}
		}
	};
}

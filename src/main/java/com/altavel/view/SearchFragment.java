/*
 * Shows search results for the activity's search key as an expandable list. The list is filled
 * either from two local lookups (type 1) or from network lookups fetched 10 at a time, with a
 * footer button to fetch more. Queries run on worker threads that call mainApp.getBNData and post
 * their results to the UI thread, where mList (the adapter's group data) is changed and
 * notifyDataSetChanged reapplies the expanded or collapsed state kept in tagList. Child clicks
 * copy the chosen entry into fields of SearchActivity and flip its view switcher to a note list or
 * a dictionary page. onCreateView must run before CreateList, which builds the adapter once and
 * starts the first query.
 */
package com.altavel.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.altavel.activity.SearchActivity;
import com.altavel.adapter.ExpandableAdapter;
import com.altavel.adapter.SearchAdapter;
import com.altavel.bean.localdict.ChildInfo;
import com.altavel.common.RemwordApp;
import com.altavel.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

@SuppressLint("NewApi")
public class SearchFragment extends SherlockFragment
{
	String TAG = getClass().getCanonicalName();
	SearchActivity activity; View searchView,NetQueryView;
	Button NetQueryButton;
	ProgressBar bar,netQueryBar;
	TextView searchInfo;
	public SearchbarList mListView;
	public boolean isCreateView;//用来判断是否绑定了xml
	public ExpandableAdapter mAdapter;
	public ArrayList<ArrayList<HashMap<String, Object>>> mList = new ArrayList<ArrayList<HashMap<String,Object>>>();	
	public ArrayList<HashMap<String, Object>> tagList = new ArrayList<HashMap<String, Object>>();//一组展开与否的状态
	/**
	 * type selects the source: 1 means local notes, and any other value uses the network query and
	 * its footer button. Skip is the start and Limit the end of the last requested network page;
	 * goon stays 1 until a network result reports ok == 1, then becomes 0.
	 */
	int type,Skip = 0,Limit = 0,goon = 1;
	boolean firstQuery = true;//进入后是否已经自动的搜索过一次
	RemwordApp mainApp;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		// The cast ties this fragment to SearchActivity; any other host makes it throw
		// ClassCastException.
		activity = ((SearchActivity)this.getActivity());
		mainApp = (RemwordApp)activity.getApplication();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		searchView = inflater.inflate(R.layout.rf_search_fragment, null);
		searchInfo = (TextView)searchView.findViewById(R.id.rf_search_info);
		searchInfo.setTextColor(getResources().getColor(Constants.isLight ? R.color.TitleLight : R.color.TitleDark));
		bar = (ProgressBar) searchView.findViewById(R.id.rf_cloud_dict_progressbar);
		// With type 2 and querybox 0, CreateList starts no automatic network query, so the
		// progress bar starts hidden.
		if(type == 2&&activity.querybox==0){bar.setVisibility(View.GONE);}//如果不需要网络查询
		mListView = (SearchbarList)searchView.findViewById(R.id.search_fragment_list);
		mListView.setOnPinnedHeaderClickLisenter(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Maps the first visible flat row to its group, so the pinned header toggles the
				// group at the top; tagList is written first so a later ExpandGroup pass keeps the
				// new state ("1" collapsed, "-1" expanded).
				long flatPos = mListView.getExpandableListPosition(mListView.getFirstVisiblePosition());
				int groupPos = ExpandableListView.getPackedPositionGroup(flatPos);
				if (groupPos >= 0 && groupPos < tagList.size()){
					if(mListView.isGroupExpanded(groupPos)){
						tagList.get(groupPos).put("tag", "1");
						mListView.collapseGroup(groupPos);
					}else{
						tagList.get(groupPos).put("tag", "-1");
						mListView.expandGroup(groupPos);
					}
				}
			}
		});
		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				boolean isClck = false;
				// Only tagged group rows are handled; returning true consumes the click so the
				// list does not toggle the group a second time, while false leaves untagged rows
				// to the default handling.
				if (v.getTag() != null && groupPosition < tagList.size()){
					if(parent.isGroupExpanded(groupPosition)){
						tagList.get(groupPosition).put("tag", "1");
						parent.collapseGroup(groupPosition);
					}else{
						tagList.get(groupPosition).put("tag", "-1");
						parent.expandGroup(groupPosition);
					}
					isClck = true;return isClck;
				}
				return isClck;
			}
		});
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				boolean isClck = false;
				if (v.getTag() == null){isClck = false;
				}else{
					ChildInfo info = (ChildInfo)v.getTag();activity.childInfo = info;
					// A null addnote marks a local note entry, whose items are shown in the
					// activity's list on flipper page 2; otherwise the entry is a dictionary
					// result whose fields are copied into the activity before LoadUrl opens it on
					// page 1.
					if(info.addnote == null){
						HashMap<String, Object> map = mList.get(groupPosition).get(childPosition);
						activity.adapter = new SearchAdapter(activity, map,activity.addNote);/*获取localview的child列别展示信息*/
						// listData is cleared and refilled in place rather than replaced, so the
						// activity keeps the same list object.
						activity.listData.clear();activity.listData.addAll((ArrayList)map.get("items"));
						activity.listView.setAdapter(activity.adapter);
						//设置动画
						activity.mFlipper.setInAnimation(activity,R.anim.slide_right_in);
						activity.mFlipper.setOutAnimation(activity,R.anim.slide_left_out);
						activity.mFlipper.setDisplayedChild(2);
						activity.invalidateOptionsMenu();
					}else{
						activity.group = groupPosition;
						activity.num = childPosition;	
						activity.mFlipper.setInAnimation(activity,R.anim.slide_right_in);
						activity.mFlipper.setOutAnimation(activity,R.anim.slide_left_out);
						activity.mFlipper.setDisplayedChild(1);
						activity.dict_id = info.dict_id ;//把字典的id传过去
						activity.dict_name = info.name;
						activity.online = info.online; // 是否在线
						activity.desc = "" + info.desc.getText(); // 得到网络查询的参数
						activity.voice = info.voice;// 是否有声音文件
						activity.mp3url = info.mp3url; // 声音的请求地址
						activity.LoadUrl(info.url,info.mp3url,info.dict_id ,info.id,info.name);
						activity.isShowMenuItem = true;
						activity.invalidateOptionsMenu();
					}
					isClck = true;return isClck;
				}
				return isClck;
			}
		});
		NetQueryView = inflater.inflate(R.layout.rf_search_dictionary, null);
		NetQueryButton = (Button) NetQueryView.findViewById(R.id.search_initnet_select_button);
		netQueryBar = (ProgressBar) NetQueryView.findViewById(R.id.search_initnet_select_Sp);
		NetQueryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a network a toast is shown and the button stays; otherwise the button is
				// hidden behind a spinner until NetQuery's UI step restores both.
				if(!mainApp.isNetworkAvailable(activity)){
					mainApp.getToast(mainApp.getString(R.string.netinfo)).show();
				}else{
					NetQueryButton.setVisibility(View.INVISIBLE);
					netQueryBar.setVisibility(View.VISIBLE);
					NetQuery();
				}
			}
			
		});
		isCreateView = true;
		return searchView;
	}
	
	/**
	 * Must run after onCreateView, since it uses mListView and NetQueryView.
	 */
	public void CreateList(){
		if(mAdapter == null){
			// The query-more footer is added only for network searches, and before setAdapter,
			// because the adapter is created only once here.
			if(type != 1)mListView.addFooterView(NetQueryView);
			mAdapter = new ExpandableAdapter(activity, mList,type, activity.addNote,mListView);
			mListView.setAdapter(mAdapter);
		}
		if(type == 1){
			if(firstQuery){
				LocalQuery();
			}
		}else{
			// An automatic first network query runs only when querybox is 1, the network is up,
			// nothing is loaded yet and no query has run.
			if(activity.querybox==1&&mainApp.isNetworkAvailable(mainApp) && mList.isEmpty()&&firstQuery){//是否联网检测
				NetQuery();//本地查询后，如果选择直接网络查询
			}
		}
		// Later calls only refresh existing data instead of querying again.
		if(!mList.isEmpty()&&!firstQuery){
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Bar and list are shown in turn; notifyDataSetChanged always ends by showing the list.
	 */
	private void showBar(boolean isShow){
	    if(isShow){
	        bar.setVisibility(View.VISIBLE);
	        mListView.setVisibility(View.INVISIBLE);
	    }else{
	        bar.setVisibility(View.GONE);
	        mListView.setVisibility(View.VISIBLE);
	    }
	}
	
	
	/**
	 * Puts "one" = 1 into every map; applied to the type-1 local results and to the exact-match
	 * entries built by FilterList.
	 */
	public void setTag(ArrayList<HashMap<String, Object>> requery_data){
		for(HashMap<String, Object> resultMap : requery_data){
			resultMap.put("one", 1);
		}
	}
	
	/**本地查询笔记*/
	public synchronized void LocalQuery(){
		// firstQuery is cleared before the thread starts, so CreateList will not start this query
		// again while it runs.
		firstQuery = false;
		new Thread(){
			public void run(){
				// The groups are gathered here and handed to the adapter's list on the UI thread.
				final ArrayList<ArrayList<HashMap<String, Object>>> found = new ArrayList<ArrayList<HashMap<String, Object>>>();
				Log.e("CHECKLOCALDATA","CHECKLOCALDATA>>>>>start");
				// Two lookups with the same key, type 1 then type 2, each from offset 0 and capped
				// at 1000 entries; each non-empty result becomes one group, type 1 first.
				BasicBSONObject ulObj = mainApp.getBNData(mainApp.CHECKLOCALDATA,new String[]{"key"},new String[]{activity.SearchKey},new String[]{"skip","limit","type"},new int[]{0,1000,1});
				ArrayList<HashMap<String, Object>>templist = (ArrayList<HashMap<String, Object>>)ulObj.get("list");
				if (templist != null && !templist.isEmpty()){
					setTag(templist);
					found.add(templist);
				}
				BasicBSONObject  ulObj2 = mainApp.getBNData(mainApp.CHECKLOCALDATA,new String[]{"key"},new String[]{activity.SearchKey},new String[]{"skip","limit","type"},new int[]{0,1000,2});
				templist = (ArrayList<HashMap<String, Object>>)ulObj2.get("list");
				if (templist != null && !templist.isEmpty()) found.add(templist);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// mList is replaced on the UI thread in one step, so the adapter never
						// sees a half-filled list.
						mList.clear();
						mList.addAll(found);
						if(mList.isEmpty()){
							searchInfo.setVisibility(View.VISIBLE);
						}else{
							searchInfo.setVisibility(View.GONE);
						}
						notifyDataSetChanged();
						mainApp.mainLog(Log.WARN, activity.TAG, "搜索笔记完成");
						activity.isRunQuery = false;
					}
				});
			}
		}.start();
	}
	
	/*把与搜索词完全匹配的结果单独分为一组*/
	public synchronized void FilterList(ArrayList<HashMap<String,Object>> templist){
		// Example: with key "run" and entries whose first items are named "run" and "ran", the
		// "run" item moves into a new map copying id, topid, tag, name and voice. Its old entry is
		// dropped if that left it with no items. Only each entry's first item is compared, with
		// both sides trimmed.
		String key = activity.SearchKey;
		ArrayList<HashMap<String,Object>> temps = new ArrayList<HashMap<String,Object>>();
		//temps ，取得筛选后的完全匹配的结果
		Iterator<HashMap<String, Object>> terator = templist.iterator();
		while(terator.hasNext()){
			HashMap<String,Object>temp = terator.next();
			ArrayList<HashMap<String,Object>> temp_items = (ArrayList<HashMap<String,Object>>)temp.get("items");
			Iterator<HashMap<String, Object>> temp_item = temp_items.iterator();
			//只检查每组的第一个单词
			if(temp_item.hasNext()){
				HashMap<String,Object> temp_item_map = temp_item.next();
				String temp_name = "" + temp_item_map.get("name");
				if(key.trim().equals(temp_name.trim())){
					HashMap<String,Object> temp_map = new HashMap<String,Object>();
					ArrayList<HashMap<String,Object>> temp_items2 = new ArrayList<HashMap<String,Object>>();
					temp_items2.add(temp_item_map);
					temp_map.put("id", temp.get("id"));
					temp_map.put("topid",temp.get("topid"));
					temp_map.put("tag", temp.get("tag"));
					temp_map.put("name",temp.get("name"));
					temp_map.put("voice", temp.get("voice"));
					temp_map.put("items", temp_items2);
					temps.add(temp_map);
					temp_item.remove();//移除匹配的单词
				}
			}
			if(temp_items.isEmpty()){terator.remove();}
		}
		setTag(temps);
		// Matches go in as their own group before the remaining entries, so each call adds at most
		// two groups to mList.
		if(!temps.isEmpty()){mList.add(temps);}
		if(!templist.isEmpty()) mList.add(templist);
	}
	
	/**网络上的查询*/
	public synchronized void NetQuery(){
		firstQuery = false;
		NetQueryButton.setText(R.string.querymore);
		showBar(true);
		//在这里进行数据的筛选
		new Thread(){
			public void run(){
				// Each call asks for the next 10 groups.
				Skip = Limit;
				Limit+=10;
				// Example: the first call requests skip 0, the next skip 10, since Limit tracks
				// the end of the pages requested so far.
				BasicBSONObject ulObj = mainApp.getBNData(mainApp.NETQUERYDATA,new String[]{"key"},new String[]{activity.SearchKey},new String[]{"skip","limit","type"},new int[]{Skip,10,1});
				final ArrayList<HashMap<String, Object>>templist = (ArrayList<HashMap<String, Object>>)ulObj.get("list");
				int ok = ulObj.getInt("ok");
				// ok == -2 rolls Limit back so the next call asks for the same page; the toast is
				// wrapped because getResources throws IllegalStateException once the fragment is
				// detached.
				if (ok == -2){
					Limit-=10;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try{mainApp.getToast(getResources().getString(R.string.systemerror2)).show();}catch(IllegalStateException e){}
						}
					});
				}
				// After ok == 1 the footer is removed, and only then is the empty-result text
				// shown or hidden.
				if(ok == 1){goon =0;}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//判断是否是完全匹配的真词后交的处理 (on the UI thread, as it adds to the adapter's list)
						if (templist != null && !templist.isEmpty()){FilterList(templist);}
						if(goon == 0){
							removeFooterView();
							if(mList.isEmpty()){
								searchInfo.setVisibility(View.VISIBLE);
							}else{
								searchInfo.setVisibility(View.GONE);
							}
						}
						// Button and spinner are restored even after an error, so the user can
						// query again.
						NetQueryButton.setVisibility(View.VISIBLE);
						netQueryBar.setVisibility(View.INVISIBLE);
						notifyDataSetChanged();
					}
				});
			}
		}.start();
	}
	
	/**
	 * Guarded by the footer count, so a second removal does nothing.
	 */
	public void removeFooterView(){if(mListView.getFooterViewsCount()>0){mListView.removeFooterView(NetQueryView);}}
	
	public void setType(int type){this.type = type;}
	public int getType(){return this.type;}
	public void notifyDataSetChanged(){
		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
		// tagList is kept longer than mList by padding it 10 entries ahead with -1 (expanded).
		// Example: 2 groups on the first call give 12 entries; once mList reaches 12, 10 more are
		// added for 22.
		if(mList.size()>0){
			if(tagList.size() == 0){//第一次,设置组列表的标志位
				tagList.clear();
				for(int i = 0; i<mList.size()+10; i++){
					HashMap<String, Object> m = new HashMap<String, Object>(); 
					m.put("tag", -1);
					tagList.add(m);
				}
			}else{
				if(tagList.size() <= mList.size()){
					for(int i = 0, n = mList.size()-tagList.size()+10; i<n; i++){
						HashMap<String, Object> m = new HashMap<String, Object>(); 
						m.put("tag", -1);
						tagList.add(m);
					}
				}
			}
			// Reapplies every saved state after the data change, so groups keep the state the user
			// chose.
			ExpandGroup(tagList);
		}
		showBar(false);
	}
	public void ExpandGroup(ArrayList<HashMap<String, Object>> tagList){
		// Tags are stored both as Integer -1 and as the Strings "1" and "-1", so they are compared
		// in string form; -1 expands and any other value collapses. States are applied by index,
		// including padding entries past the last group.
		for(int i = 0; i<tagList.size(); i++){
			HashMap<String, Object> map = tagList.get(i);
			if(map.containsKey("tag")){
				if(Integer.parseInt("" + map.get("tag"))==-1)
					mListView.expandGroup(i);
				else
					mListView.collapseGroup(i);
			}
		}
	}
}

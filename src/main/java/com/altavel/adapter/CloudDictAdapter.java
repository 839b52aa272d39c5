/*
 * Binds a list of BSON dictionary records to rows of one layout. A record without "size" gets a
 * short row with name, count and description, and a record with it gets a fuller row with rating,
 * author, entry count, size and price. Logos come from a LoadImageAysnc: getView tags the logo
 * view with the record's id and uses any bitmap returned at once. The callback later finds the
 * view by that tag inside listView to set a late image. setmData clears the image cache before
 * swapping in new records.
 */
package com.altavel.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altavel.bean.localdict.CloudDictViewHolder;
import com.altavel.common.RemwordApp;
import com.altavel.tools.LoadImageAysnc;
import com.altavel.util.Constants;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

public class CloudDictAdapter extends BaseAdapter {
	/**
	 * Records are read by key, and the presence of "size" picks the row form.
	 */
	private ArrayList<BasicBSONObject> mData = null;
	private Activity context = null;
	private LayoutInflater inflater = null;
	public LoadImageAysnc loadImageAysnc = null;
	private ListView listView = null;
	/**
	 * p1 and p2 are built once in init and shared by every logo view: 53x53 dip for rows without
	 * size, 60x81 dip for rows with it.
	 */
	private RelativeLayout.LayoutParams p1 = null ;
	private RelativeLayout.LayoutParams p2 = null ;
	private RemwordApp mainApp = null ;
	/**
	 * 1 on the public publish page, 0 otherwise; getView tests only for == 1 and == 0.
	 */
	private int isPublish = 0 ;
	
	public CloudDictAdapter(ArrayList<BasicBSONObject> mData,Activity context,LayoutInflater inflater,ListView listView){
		this.mData = mData;
		this.context = context;
		this.inflater = inflater;
		this.listView = listView;
		mainApp = (RemwordApp)context.getApplication();
		init();
	}
	public void init(){
		// Sizes are given in dip and turned into pixels through dip2px against the activity.
		p1 = new RelativeLayout.LayoutParams(mainApp.dip2px(context, 53), mainApp.dip2px(context, 53));
		p1.leftMargin = mainApp.dip2px(context, 12);
		p1.alignWithParent = true;
		p1.rightMargin = mainApp.dip2px(context, 12);
		p1.topMargin = mainApp.dip2px(context, 9);
		
		p2 = new RelativeLayout.LayoutParams(mainApp.dip2px(context, 60), mainApp.dip2px(context, 81));
		p2.leftMargin = mainApp.dip2px(context, 0);
		p2.alignWithParent = true;
		p2.rightMargin = mainApp.dip2px(context, 12);
		p2.topMargin = mainApp.dip2px(context, 0);
		loadImageAysnc = new LoadImageAysnc(mainApp);
	}
	public ArrayList<BasicBSONObject> getmData() {
		return mData;
	}
	
	public void setmData(ArrayList<BasicBSONObject> mData) {
		if(loadImageAysnc != null){
			// Clears under the cache's own lock, so code that also synchronizes on it never sees a
			// half-cleared cache, and old bitmaps keyed by id are gone before new data shows.
			synchronized (loadImageAysnc.cache) {
				loadImageAysnc.cache.clear();
			}
		}
		this.mData = mData;
	}
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null and id 0, so callers read records through getmData by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		CloudDictViewHolder vh;
		// A row's views are looked up only when it is inflated, and a reused row gets its holder
		// back from the tag.
		if (v==null) {
			vh = new CloudDictViewHolder();
			v = inflater.inflate(R.layout.rf_sort_browse_list, null);
			
			vh.sort_dict_logo = ((ImageView) v.findViewById(R.id.rf_sort_dict_logo));
			vh.sort_dict_name = ((TextView) v.findViewById(R.id.rf_sort_dict_name));
			vh.sort_dict_desc = ((TextView) v.findViewById(R.id.rf_sort_dict_desc));
		
			vh.dict_rl = ((RelativeLayout) v.findViewById(R.id.rf_dict_rl));
			vh.dict_public_marks = ((ImageView) v.findViewById(R.id.rf_dict_public_marks));
			vh.dict_user_public = ((TextView) v.findViewById(R.id.rf_dict_user_public));
			vh.dict_ratingbar = ((RatingBar) v.findViewById(R.id.rf_dict_ratingbar));
		
			vh.sort_dict_name.setTextColor(context.getResources().getColorStateList(Constants.isLight?R.drawable.rf_listview_item_text_title_status:R.drawable.rf_listview_item_text_title_status_dark));//name
			//根据是否是公共发布页面 隐藏或 显示元素
			if(getIsPublish() == 1){
				// This runs only at inflate time, so a recycled row keeps the visibility it got
				// then even if isPublish changes later.
				vh.dict_public_marks.setVisibility(View.GONE);
				vh.dict_user_public.setVisibility(View.GONE);
			}
			vh.dict_entry_count = ((TextView) v.findViewById(R.id.rf_sort_entry_count));//count
			vh.sort_dict_size = ((TextView) v.findViewById(R.id.rf_sort_dict_size));//size
			vh.cloud_dict_price = ((TextView) v.findViewById(R.id.rf_cloud_dict_price));//price
			v.setTag(vh);
		}else{
			vh = (CloudDictViewHolder) v.getTag();
		}
		BasicBSONObject temp = mData.get(position);
		String id = temp.getString("id");
		String name = temp.getString("name");
		String logo = temp.getString("logo");
		String md5 = temp.getString("logo_md5");//logo_md5
		
		// The id tag ties this view to its record; a recycled view gets the new id and so no
		// longer matches callbacks for the old one.
		vh.sort_dict_logo.setTag(id);
		// A null result gets a placeholder image below until callBack sets the real one.
		SoftReference<Bitmap> drawable = loadImageAysnc.loadImage(name,id, logo, md5, callBack);
		// No "size" selects the short form: the name carries "(count)" when count exists, e.g.
		// "Basics (120)", the description shows only when not blank, and the rating area is
		// hidden.
		if(temp.getString("size") == null){
			if(drawable == null){
				vh.sort_dict_logo.setBackgroundResource(R.drawable.cloud_dict_moren);
				vh.sort_dict_logo.setImageResource(R.drawable.cloud_dict_moren);
			}else{
				vh.sort_dict_logo.setImageBitmap(drawable.get());
			}
			if(temp.containsField("count")){
			  vh.sort_dict_name.setText(temp.getString("name")+" ("+temp.getInt("count")+")");
			}else {
				vh.sort_dict_name.setText(temp.getString("name"));
			}
			String desc=temp.getString("desc");//sort_dict_desc
			if(desc !=null && desc.trim().length()>0){
				vh.sort_dict_desc.setText(desc);
				vh.sort_dict_desc.setVisibility(TextView.VISIBLE);
			}else{
				vh.sort_dict_desc.setVisibility(TextView.GONE);
			}
			
			vh.dict_rl.setVisibility(TextView.GONE);//dict_rl
			vh.dict_ratingbar.setVisibility(TextView.GONE);
			vh.sort_dict_logo.setLayoutParams(p1);
		}else {
			// The full form: placeholder cloud_dict_image, rating from "level", author from "cu"
			// when isPublish is 0, and price text chosen by pricetype 0, 1 or 2.
			vh.sort_dict_desc.setVisibility(TextView.GONE);
			if(drawable == null){
				vh.sort_dict_logo.setBackgroundResource(R.drawable.cloud_dict_image);
				vh.sort_dict_logo.setImageResource(R.drawable.cloud_dict_image);
			}else{
				vh.sort_dict_logo.setImageBitmap(drawable.get());
			}
			if(getIsPublish() == 1){
				temp.getString("cu");
			}
			int pricetype = temp.getInt("pricetype");//0免费  1云币  2人民币
			// price is a list of maps each holding "p"; its size is taken for every row of this
			// form, whatever the pricetype.
			List<Map<String, Object>> price = (List<Map<String, Object>>) temp.get("price");
			int size = price.size();

			vh.sort_dict_name.setText(temp.getString("name"));//词本名称
			
			vh.dict_rl.setVisibility(TextView.VISIBLE);
			vh.sort_dict_logo.setLayoutParams(p2);
			
			vh.dict_ratingbar.setRating(temp.getInt("level"));//评分等级
			vh.dict_ratingbar.setVisibility(TextView.VISIBLE);//显示评分
			
			if(getIsPublish() == 0){
				String user=temp.getString("cu");//用户名
				vh.dict_user_public.setText(" "+user);
			}
			
			vh.dict_entry_count.setText(" "+temp.getInt("item_count"));//词条数量
			vh.sort_dict_size.setText(" "+temp.getString("size"));// 字节大小

			// Each "p" is parsed as a float and cast to int, which truncates. For example, 5.0 and
			// 12.9 show as "云币：5~12". An empty list shows no price.
			vh.cloud_dict_price.setText("");
			// The text was cleared just above, so a recycled row shows no stale price when
			// pricetype is outside 0 to 2.
			if(pricetype == 0){//免费
				vh.cloud_dict_price.setText("免费");
			}else if (pricetype == 1) {//云币
				if (size == 1) {
					vh.cloud_dict_price.setText("云币："+ (int) Float.parseFloat(price.get(0).get("p")+""));
				} else if (size > 1) {
					// With several tiers only the first and last entries form the range, e.g. p
					// values 3, 8 and 20 give "云币：3~20".
					vh.cloud_dict_price.setText("云币："+ (int) Float.parseFloat(price.get(0).get("p")+"") + "~"+ (int) Float.parseFloat(price.get(size-1).get("p")+""));
				}
			}else if (pricetype == 2) {
				if (size == 1) {
					vh.cloud_dict_price.setText("人民币："+(int) Float.parseFloat(price.get(0).get("p")+""));
				} else if (size > 1) {
					vh.cloud_dict_price.setText("人民币："+((int) Float.parseFloat(price.get(0).get("p")+"") + "~"
							+ (int) Float.parseFloat(price.get(size-1).get("p")+"")));
				}
			}
		}
		return v;
	}

	private LoadImageAysnc.ImageCallBack callBack = new LoadImageAysnc.ImageCallBack() {
		@Override
		public void imageLoaded(String id, SoftReference<Bitmap> imageDrawable) {
			//异步加载完成之后,为ImageView加载图片
			ImageView imageViewTag = (ImageView) listView.findViewWithTag(id);
			// Looks the view up by tag instead of keeping it, so if the row was recycled for
			// another id the lookup misses and nothing is changed.
			if(imageViewTag != null){
				// A missing or already collected bitmap falls back to cloud_dict_image, even on
				// short rows whose placeholder was cloud_dict_moren.
				if(imageDrawable == null || imageDrawable.get() == null){
					imageViewTag.setBackgroundResource(R.drawable.cloud_dict_image);
					imageViewTag.setImageResource(R.drawable.cloud_dict_image);
				}else{
					imageViewTag.setImageBitmap(imageDrawable.get());
				}
			}
		}
	};
	
	public int getIsPublish() {
		return isPublish;
	}
	public void setIsPublish(int isPublish) {
		this.isPublish = isPublish;
	}
	
}

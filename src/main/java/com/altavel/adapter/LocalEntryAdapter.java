/*
 * Lists the entries of one dictionary as rows; each entry is a BSON object with a name and an
 * optional desc, and a row can show a thumbnail, a pronounce button and an add-to-notes button.
 * getView reuses an Entrybean holder stored as the row tag and highlights the row whose index was
 * given to setPressedItem. It sizes the name and description lines by name length, then initList
 * shows or hides the buttons by the display and isVoice flags. Thumbnails are keyed by a file path
 * built from an md5 of the name, loaded through LoadImageAysnc with the app's shared image cache
 * and applied late by a callback that finds the view by that path tag.
 */
package com.altavel.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altavel.bean.localdict.Entrybean;
import com.altavel.common.RemwordApp;
import com.altavel.tools.LoadImageAysnc;
import com.altavel.util.AddNote;
import com.altavel.util.Constants;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

/**
 * 单词适配器
 */
public class LocalEntryAdapter extends BaseAdapter {

	private final String TAG = "LocalEntryAdapter";
	/**
	 * getCount and getItem read this list directly, so it must not be null.
	 */
	private ArrayList<BasicBSONObject> Data = null;
	private Activity mContext = null;
	private RemwordApp mApp = null;
	private LayoutInflater inflate = null;

	/**
	 * 单词添加按钮是否显示
	 */
	private boolean display = false;
	private AddNote addnotes;

	/**
	 * A positive value shows the pronounce button; the value is also passed to PlayWord and
	 * AddNote.
	 */
	private int isVoice = 0;

	private String dict_id;

	private int cloude =0;
    public int getCloude() {
        return cloude;
    }
    public void setCloude(int cloude) {
        this.cloude = cloude;
    }

	/**
	 * The starting value of -1 matches no position, so no row is highlighted until setPressedItem
	 * is called.
	 */
	private int mItemIndex = -1;
    public void setPressedItem(int index) {
        this.mItemIndex = index;
    }
    public int getPressdItem() {
        return mItemIndex;
    }

	/**
	 * dict_id goes both to the field, which click handlers read through getDict_id, and to AddNote
	 * at creation; setDict_id later changes only the field.
	 */
	public LocalEntryAdapter(ArrayList<BasicBSONObject> mData, Activity context, ListView listView, RemwordApp mainApp, String dict_id) {
		Data = mData;
		mContext = context;
		this.listView = listView;
		mApp = mainApp;
		inflate = mContext.getLayoutInflater();

		this.dict_id = dict_id;
		addnotes = new AddNote(mContext, null, dict_id);

		// The loader shares the app-wide imgCache, so loaded thumbnails sit in that one map rather
		// than in a map owned by each adapter.
		cache = mApp.imgCache;
		aysnc = new LoadImageAysnc(mainApp, cache);
	}

	public boolean isDisplay() {
		return display;
	}

	public void setDisplay(boolean display) {
		this.display = display;
	}

	public void setVoice(int isVoice) {
		this.isVoice = isVoice;
	}

	public int isVoice() {
		return isVoice;
	}

	public void setDict_id(String dict_id) {
		this.dict_id = dict_id;
	}

	public String getDict_id() {
		return dict_id;
	}

	@Override
	public int getCount() {
		return Data.size();
	}

	@Override
	public Object getItem(int position) {
		return Data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private HashMap<String, SoftReference<Bitmap>> cache;
	public LoadImageAysnc aysnc = null;
	private ListView listView = null;
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Entrybean viewHolder = null;
		
        // A row is reused only when it carries a holder tag; any other view is replaced by a
        // freshly inflated one.
        if (convertView != null && convertView.getTag() != null) {
            viewHolder = (Entrybean) convertView.getTag();
        } else {
            viewHolder = new Entrybean();
            convertView = inflate.inflate(R.layout.rf_dict_entry_item, null);

            viewHolder.add_voice_layout = (LinearLayout) convertView.findViewById(R.id.rf_add_voice_layout);
            viewHolder.word_voice = (ImageButton) convertView.findViewById(R.id.rf_word_voice);
            viewHolder.entry_addnotes = (ImageButton) convertView.findViewById(R.id.rf_item_addnotes);
            viewHolder.entry_name = (TextView) convertView.findViewById(R.id.rf_book_item_name);
            viewHolder.entry_desc = (TextView) convertView.findViewById(R.id.rf_book_item_desc);
            viewHolder.entry_logo = (ImageView) convertView.findViewById(R.id.rf_dict_entry_logo);
            
            viewHolder.entry_addnotes.setBackgroundDrawable(mContext.getResources().getDrawable(Constants.isLight ? R.drawable.rf_item_addnotes : R.drawable.rf_item_addnotes_dark));
            viewHolder.word_voice.setBackgroundDrawable(mContext.getResources().getDrawable(Constants.isLight ? R.drawable.rf_presenter_pronsound_status : R.drawable.rf_presenter_pronsound_status_dark));
			viewHolder.entry_name.setTextColor(mContext.getResources().getColorStateList(Constants.isLight ? R.drawable.rf_listview_item_text_title_status
					: R.drawable.rf_listview_item_text_title_status_dark));
			viewHolder.entry_desc.setTextColor(mContext.getResources().getColorStateList(Constants.isLight ? R.drawable.rf_listview_item_text_info_status
					: R.drawable.rf_listview_item_text_info_status_dark));
			
            convertView.setTag(viewHolder);
        }

        // Selected state, pressed state and background are set on every bind because a recycled
        // row may still carry the highlight of another position.
        if (position == getPressdItem()) {
            convertView.setSelected(true);
            convertView.setPressed(true);
            convertView.setBackgroundDrawable(Constants.isLight ? mContext.getResources().getDrawable(R.color.keepclickcolor)
                    : mContext.getResources().getDrawable(R.color.keepclickcolor_dark));
        } else {
            convertView.setSelected(false);
            convertView.setPressed(false);
            convertView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.rf_list_click_color_status));
        }

		final BasicBSONObject temp = Data.get(position);

        final String name = temp.getString("name");
		viewHolder.entry_name.setText(name);
		// Names over 15 characters after trimming get two lines and the description one; shorter
		// names get one line and the description two, so a 20-character name wraps onto two lines.
		if (name.trim().length() > 15) {
			viewHolder.entry_name.setSingleLine(false);
			viewHolder.entry_name.setMaxLines(2);
			viewHolder.entry_desc.setSingleLine(true);
			viewHolder.entry_desc.setMaxLines(1);
		} else {
			viewHolder.entry_name.setSingleLine(true);
			viewHolder.entry_name.setMaxLines(1);
			viewHolder.entry_desc.setSingleLine(false);
			viewHolder.entry_desc.setMaxLines(2);
		}

		String desc = temp.getString("desc");
		// A null, empty or whitespace-only description hides the view; otherwise the trimmed text
		// is shown.
		if (desc == null || desc.trim().length()<= 0) {
			viewHolder.entry_desc.setVisibility(View.GONE);
		} else {
			viewHolder.entry_desc.setText(desc.trim());
			viewHolder.entry_desc.setVisibility(View.VISIBLE);
		}

		// Hide the thumbnail first; getLogo reveals it only when a bitmap is available.
		viewHolder.entry_logo.setVisibility(View.GONE);
		initList(viewHolder, temp, position);

		// Listeners are replaced on every bind so that a recycled row acts on its current entry's
		// name and description.
		viewHolder.word_voice.setOnClickListener(new OnClick(name));
		viewHolder.entry_addnotes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing desc is sent as an empty string, and any other value is turned into
				// text by string concatenation.
				addnotes.AddNote(getDict_id(), name.trim(), temp.get("desc") == null ? "" : "" + temp.get("desc"), 0, isVoice);
			}
		});

		return convertView;
	}

	class OnClick implements View.OnClickListener {

		String name = null;

		public OnClick(String name) {
			this.name = name;

		}

		@Override
		public void onClick(View v) {
			// PlayWord runs on a new thread so the click does not wait for it; the dict id is read
			// when the thread runs, so setDict_id affects later clicks.
			new Thread(){
				@Override
				public void run() {
					mApp.mainLog(Log.WARN, TAG,"列表点击发音name = " + name + "  , isVoice = " + isVoice + ", dict_id: " + getDict_id());
					if (!mApp.PlayWord(mContext, name.trim(), getDict_id(), isVoice)) {
					}
				}
			}.start();
			
		}
	}

	/**
	 * getLogo runs in both branches. display decides whether the add-voice layout and notes button
	 * appear, and the voice button also needs isVoice above zero.
	 */
	public void initList(Entrybean viewHolder, BasicBSONObject object, int position) {

		if (isDisplay()) {
			// 设置是否显示缩略图
			getLogo(viewHolder, object);

			viewHolder.add_voice_layout.setVisibility(View.VISIBLE);
			viewHolder.entry_addnotes.setVisibility(View.VISIBLE);
			if (isVoice() > 0) {
				viewHolder.word_voice.setVisibility(View.VISIBLE);
			} else {
				viewHolder.word_voice.setVisibility(View.GONE);
			}

		} else {
			// 设置是否显示缩略图
			getLogo(viewHolder, object);

			viewHolder.add_voice_layout.setVisibility(View.GONE);
			viewHolder.entry_addnotes.setVisibility(View.GONE);
			viewHolder.word_voice.setVisibility(View.GONE);
		}

	}

	/**
	 * Builds the path cachePath + "/" + fileDictid + md5(name) + ".png", with no separator between
	 * fileDictid and the md5, and uses it as both the view tag and the load key.
	 */
	private void getLogo(Entrybean viewHolder, BasicBSONObject object) {
		StringBuffer sb = new StringBuffer();
		sb.append(mApp.cachePath);
		sb.append("/");
		sb.append(mApp.fileDictid);
		String name = object.getString("name");
		String md5 = mApp.getMd5(name);
		sb.append(md5);
		sb.append(".png");

		viewHolder.entry_logo.setTag(sb.toString());
		// A cached bitmap shows at once; otherwise the view stays hidden until the callback
		// delivers one.
		SoftReference<Bitmap> softReference = aysnc.loadImage(sb.toString(), callBack);
		if (softReference != null && softReference.get() != null) {
			viewHolder.entry_logo.setVisibility(View.VISIBLE);
			viewHolder.entry_logo.setImageBitmap(softReference.get());
		} else {
			viewHolder.entry_logo.setVisibility(View.GONE);
		}
	}

	private LoadImageAysnc.ImageCallBack callBack = new LoadImageAysnc.ImageCallBack() {
		@Override
		public void imageLoaded(String name, SoftReference<Bitmap> drawable) {

			// Match by the path tag; null means the row was rebound to another entry or is off
			// screen, so the bitmap is not applied.
			ImageView imageViewTag = (ImageView) listView.findViewWithTag(name);
			if (imageViewTag != null) {
				if (drawable != null && drawable.get() != null) {
					imageViewTag.setVisibility(View.VISIBLE);
					imageViewTag.setImageBitmap(drawable.get());
				} else {
					imageViewTag.setVisibility(View.GONE);
				}
			}
		}
	};

}

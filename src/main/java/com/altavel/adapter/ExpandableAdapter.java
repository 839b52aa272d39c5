/*
 * Turns a list of groups, each a list of child maps, into search-result rows for an expandable
 * list, and fills the pinned header that UITableExpandableView draws over it. Each child map
 * carries a "name", an optional "id" and "voice", and an "items" list of BSON entries. Whether a
 * group's first child has the key "one" picks the layout for the whole group: a detailed entry row
 * with play and add-note buttons, or a summary row with an entry count. The same test picks the
 * group's title. Group rows, the header and the indicator all read expansion state from the
 * ExpandableListView given to the constructor, so the adapter must be set on that same view.
 */
package com.altavel.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altavel.bean.localdict.ChildInfo;
import com.altavel.bean.localdict.GroupInfo;
import com.altavel.common.RemwordApp;
import com.altavel.util.AddNote;
import com.altavel.util.Constants;
import com.altavel.view.UITableExpandableView;

import java.util.ArrayList;
import java.util.HashMap;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

public class ExpandableAdapter extends
        BaseExpandableListAdapter implements
        UITableExpandableView.PinnedExpandableListViewAdapter {
    Activity context;
    /**
     * The outer index is the group and the inner index is the child; every callback reads this
     * list directly, and only getChildrenCount checks bounds.
     */
    ArrayList<ArrayList<HashMap<String, Object>>> mGroups;
    LayoutInflater layoutInflater;
    ExpandableListView listView;
    AddNote addNote;

    final int TITLE = 1;
    final int CONTENT = 2;

	/**
	 * 1 selects the dictionary/notes pair of titles; any other value selects the exact/fuzzy pair.
	 */
	int searchbarType = 1;
    RemwordApp mainApp;

    /**
     * Swaps the reference outright and copies nothing; rows built from the old list stay until the
     * list view asks for them again.
     */
    public void setmGroups(ArrayList<ArrayList<HashMap<String, Object>>> mGroups) {
		this.mGroups = mGroups;
	}

	/**
	 * The Activity's Application must be a RemwordApp, or the cast below throws
	 * ClassCastException.
	 */
	public ExpandableAdapter(Activity context,
                             ArrayList<ArrayList<HashMap<String, Object>>> mGroups, int searchbarType,
                             AddNote addnote, ExpandableListView listView) {
        this.mGroups = mGroups;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
		this.searchbarType = searchbarType;
        this.mainApp = (RemwordApp) context.getApplication();
        this.addNote=addnote;
        this.listView=listView;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the child map itself; an out-of-range position throws IndexOutOfBoundsException.
        return mGroups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the index inside the group, so children of different groups share ids.
        return childPosition;
    }

    @Override
    public int getChildTypeCount() {
        // Room is reserved for four child view types; getChildType hands out only 0 and 1.
        return 4;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        try {
            // The type ignores childPosition and looks only at the group's first child, so every
            // row of a group shares one layout. An empty group makes get(0) throw, which is logged
            // and turned into 0. For example, a group whose first child map has "one" gives 1 for
            // every child.
            return mGroups.get(groupPosition).get(0).containsKey("one") ? 1 : 0;
        } catch (Exception e) {
            Log.e("getChildType", "" + e.toString());
            return 0;
        }

    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // A child must have an "items" list. A type-1 row shows only its first entry, and a type-0
        // row shows how many entries it has. A child with no entries gets an empty, untagged view.
        HashMap<String, Object> dict = (HashMap<String, Object>) getChild(groupPosition, childPosition);
        ArrayList<BasicBSONObject> list = (ArrayList<BasicBSONObject>) dict.get("items");
        if (list.size() == 0) {
            return new View(context);
        }
        // Only the first entry of "items" feeds a type-1 row; it is final so the click listeners
        // below can capture it.
        final BasicBSONObject map = list.get(0);
        ChildInfo childInfo;
        int Type = getChildType(groupPosition, childPosition);
        // The list view recycles views by child type, so a tagged convertView already holds the
        // ChildInfo fields for this type. An untagged one, such as the bare View returned for an
        // empty child, is inflated again instead.
        if (convertView == null || convertView.getTag() == null) {
            childInfo = new ChildInfo();
            if (Type == 1) {
                convertView = layoutInflater.inflate(R.layout.rf_search_list_item_selected, null);
                childInfo.im = (ImageView) convertView.findViewById(R.id.rf_search_item_selected_ivw);
                childInfo.str = (TextView) convertView.findViewById(R.id.rf_search_item_selected_title);
                childInfo.desc = (TextView) convertView.findViewById(R.id.rf_search_item_selected_content);
                childInfo.source = (TextView) convertView.findViewById(R.id.rf_search_item_selected_source);
                childInfo.play = (ImageButton) convertView.findViewById(R.id.rf_search_item_selected_play);
                childInfo.addnote = (Button) convertView.findViewById(R.id.rf_search_item_addnotes);

                // Theme colors are applied only when a view is inflated, so a recycled view keeps
                // the theme it was built under.
                childInfo.str.setTextColor(context.getResources().getColorStateList(Constants.isLight ? R.drawable.rf_listview_item_text_title_status : R.drawable.rf_listview_item_text_title_status_dark));
                childInfo.desc.setTextColor(context.getResources().getColorStateList(Constants.isLight ? R.drawable.rf_no_listview_item_text_info_status : R.drawable.rf_listview_item_text_info_status_dark));
                childInfo.source.setTextColor(context.getResources().getColorStateList(Constants.isLight ? R.drawable.rf_no_listview_item_text_info_status : R.drawable.rf_listview_item_text_info_status_dark));
                childInfo.play.setImageResource(Constants.isLight ? R.drawable.rf_presenter_pronsound_status : R.drawable.rf_presenter_pronsound_status_dark);
                childInfo.addnote.setBackgroundResource(Constants.isLight ? R.drawable.rf_item_addnotes : R.drawable.rf_item_addnotes_dark);

            } else {
                convertView = layoutInflater.inflate(R.layout.search_item_more, null);
                childInfo.str = (TextView) convertView.findViewById(R.id.search_item_name);
                childInfo.desc = (TextView) convertView.findViewById(R.id.search_item_num);
                childInfo.str.setTextColor(context.getResources().getColorStateList(Constants.isLight ? R.drawable.rf_listview_item_text_title_status : R.drawable.rf_listview_item_text_title_status_dark));
                childInfo.desc.setTextColor(context.getResources().getColorStateList(Constants.isLight ? R.drawable.rf_no_listview_item_text_info_status : R.drawable.rf_listview_item_text_info_status_dark));
            }
            convertView.setTag(childInfo);
        } else {
            childInfo = (ChildInfo) convertView.getTag();
        }
        // The group's last child gets a background that does not depend on the theme, which sets
        // it apart from the rows above.
        if (childPosition == getChildrenCount(groupPosition) - 1) {
            convertView.setBackgroundResource(R.drawable.rf_exlist_item_setting_status1);
        } else {
            convertView.setBackgroundResource(Constants.isLight ? R.drawable.rf_exlist_item_setting_status : R.drawable.rf_exlist_item_setting_status_dark);
        }
        if (Type == 1) {
			// Besides filling the widgets, the row's identity is stored on the ChildInfo in the
			// tag, so code holding the view can read it later. This covers the dictionary id,
			// name, online flag, voice, bid, url and mp3url.
			childInfo.dict_id = getDictId(groupPosition, childPosition);
			childInfo.addnote.setVisibility(View.VISIBLE);
			// A voice of 0 hides the play button but keeps its space; a child without "voice" also
			// yields 0.
			if (getVoice(groupPosition, childPosition) == 0) {
				childInfo.play.setVisibility(View.INVISIBLE);
			} else {
				childInfo.play.setVisibility(View.VISIBLE);
			}
			childInfo.str.setText(map.get("name") + "");
			childInfo.item_id = map.get("name") + "";
			// Any "online" key counts as online, whatever its value.
			childInfo.online = map.containsKey("online") ? 1 : 0;
			childInfo.voice = getVoice(groupPosition, childPosition);
			childInfo.id = map.get("bid") + "";
			// String concatenation turns a missing or null "desc" into the text "null", so this
			// comparison catches both cases and shows the LookupContent string instead.
			String desc = map.get("desc") + "";
			if (desc == null || "null".equals(desc)) {
				childInfo.desc.setText(context.getResources().getString(R.string.LookupContent));
			} else {
				childInfo.desc.setText(map.get("desc").toString().trim());
			}
			childInfo.source.setVisibility(View.VISIBLE);
			// The source line shows the dictionary name from the outer child map, not from the
			// BSON entry.
			childInfo.source.setText("-" + dict.get("name"));
			childInfo.url = map.get("content_url") + "";
			childInfo.name = map.get("name") + "";
            childInfo.mp3url=map.containsKey("mp3url")?map.get("mp3url") + ""+"":"";

			// The logo is decoded from bytes on every bind; without one the image is GONE, so the
			// text moves into its space.
			if (map.containsKey("logo")) {
				childInfo.im.setImageBitmap(mainApp.Bytes2Bimap((byte[]) map.get("logo")));
				childInfo.im.setVisibility(View.VISIBLE);
			} else {
				childInfo.im.setVisibility(View.GONE);
			}
            // Listeners are set anew on every bind, so a recycled view always acts on the row it
            // now shows; they capture this call's positions and entry.
            childInfo.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // PlayWord runs on a new thread for each click, off the UI thread; the
                    // dictionary id and voice are read again from the child map at click time.
                    new Thread() {
                        @Override
                        public void run() {
                            if (!mainApp.PlayWord(context, map.get("name").toString().trim(), getDictId(groupPosition, childPosition),
                                    getVoice(groupPosition, childPosition))) {
                            }
                        }
                    }.start();

                }
            });
            childInfo.addnote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null "desc" is sent as an empty string here, while the row itself shows
                    // LookupContent for it.
                    addNote.AddNote(getDictId(groupPosition, childPosition), map.get("name") + "", map.get("desc") == null ? "" : map.get("desc") + "", map.containsKey("online") ? 1 : 0, getVoice(groupPosition, childPosition));
                }
            });
        } else {
            childInfo.str.setText("" + dict.get("name"));
            childInfo.desc.setText(list.size() + "");
        }
        return convertView;

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int num = 0;
        // An out-of-range group yields 0 instead of throwing, so getPinnedHeaderState can call
        // this with any non-negative position.
        if (mGroups.size() > groupPosition) {
            ArrayList<HashMap<String, Object>> temp = mGroups.get(groupPosition);
            num = temp.size();
        }
        return num;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    public String getDictId(int groupPosition, int childPosition) {
        // A missing "id" yields the string "null".
        HashMap<String, Object> map = mGroups.get(groupPosition).get(childPosition);
        return map.get("id")+"";
    }

    public int getVoice(int groupPosition, int childPosition) {
        HashMap<String, Object> map = mGroups.get(groupPosition).get(childPosition);
        // The value is read through its string form, so "3" and 3 both give 3. A non-numeric value
        // throws NumberFormatException, and a missing key gives 0.
        return map.containsKey("voice") ? Integer.parseInt(map.get("voice") + "") : 0;
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupTypeCount() {
        return 4;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupInfo groupInfo;
        // A group view is reused whenever convertView is non-null, since every group uses the same
        // layout.
        if (convertView == null) {
            groupInfo = new GroupInfo();
            convertView = layoutInflater.inflate(R.layout.search_list_item, null);
            groupInfo.im = (ImageView) convertView.findViewById(R.id.rf_search_item_im);
            groupInfo.dict_name = (TextView) convertView.findViewById(R.id.rf_search_item_title);
            groupInfo.layout = (RelativeLayout) convertView.findViewById(R.id.rf_search_item_rl);
            groupInfo.layout.setBackgroundResource(Constants.isLight ? R.drawable.search_group_status : R.drawable.search_group_dark_status);
            convertView.setTag(groupInfo);
        } else {
            groupInfo = (GroupInfo) convertView.getTag();
        }
        groupInfo = (GroupInfo) convertView.getTag();
        switch (searchbarType) {
            case 1:
                // Only the first child decides the title: with searchbarType 1 and a first child
                // holding "one", the dictionary-results title is shown.
                if (getChildType(groupPosition, 0) == 1) {
                    groupInfo.dict_name.setText("词典搜索结果");
                } else {
                    groupInfo.dict_name.setText("笔记搜索结果");
                }
                break;
            default:
                if (getChildType(groupPosition, 0) == 1) {
                    groupInfo.dict_name.setText("精确搜索结果");
                } else {
                    groupInfo.dict_name.setText("模糊搜索结果");
                }
                break;
        }
        // Expanded groups show the "bottom" arrow and collapsed ones the "top" arrow. The light
        // theme takes the drawables ending in _dark, and the dark theme those ending in _light.
        if (listView.isGroupExpanded(groupPosition)) {
            groupInfo.im.setImageDrawable(context.getResources().getDrawable(!Constants.isLight ? R.drawable.groupindicator_bottom_light : R.drawable.groupindicator_bottom_dark));
        } else {
            groupInfo.im.setImageDrawable(context.getResources().getDrawable(!Constants.isLight ? R.drawable.groupindicator_top_light : R.drawable.groupindicator_top_dark));
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getPinnedHeaderState(int groupPosition, int childPosition) {
        // 404 when there is no group; 2 pushes the header up on the group's
        // last child; 0 for a collapsed group header; 1 otherwise.
        if (groupPosition < 0) {
            return 404;
        }
        final int childPosCount = this.getChildrenCount(groupPosition);
        // A childPosition of -1 stands for the group's own row. Worked case: a group with 3
        // children returns 2 at child 2. A group with 0 children has count minus 1 equal to -1, so
        // its header row returns 2 before the collapsed check is reached.
        if (childPosition == childPosCount - 1) {
            return 2;
        } else if (childPosition == -1 && !listView.isGroupExpanded(groupPosition)) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Configures the pinned header
     * header:气泡内容
     * alpha：透明度
     */
    @Override
    public void configurePinnedHeader(View header, int groupPosition, int childPosition, int alpha) {
        // The header must contain the same ids as search_list_item, because it is filled with the
        // same title and arrow rules as getGroupView.
        TextView pinnedHeaderId = (TextView) header.findViewById(R.id.rf_search_item_title);
        ImageView rf_search_item_im = (ImageView) header.findViewById(R.id.rf_search_item_im);
        switch (searchbarType) {
            case 1:
                if (getChildType(groupPosition, 0) == 1) {
                    pinnedHeaderId.setText("词典搜索结果");
                } else {
                    pinnedHeaderId.setText("笔记搜索结果");
                }
                break;
            default:
                if (getChildType(groupPosition, 0) == 1) {
                    pinnedHeaderId.setText("精确搜索结果");
                } else {
                    pinnedHeaderId.setText("模糊搜索结果");
                }
                break;
        }
        if (listView.isGroupExpanded(groupPosition)) {
            rf_search_item_im.setImageDrawable(context.getResources().getDrawable(!Constants.isLight ? R.drawable.groupindicator_bottom_light : R.drawable.groupindicator_bottom_dark));
        } else {
            rf_search_item_im.setImageDrawable(context.getResources().getDrawable(!Constants.isLight ? R.drawable.groupindicator_top_light : R.drawable.groupindicator_top_dark));
        }
    }

}

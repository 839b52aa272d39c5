/*
 * Shows offline voice packages as rows with a name, a state line, a progress text and a progress
 * bar. For each Voiceinfo it asks RemwordApp for a running DownOfflineThread. When one exists with
 * importVoice equal to 2, the row mirrors that thread's live data. Otherwise it shows either a
 * paused fraction from vinfo.progress or the package's size and update note. OfflineType decides
 * whether the thread lookup splits the voice id.
 */
package com.altavel.adapter;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.common.Log;
import com.altavel.bean.localvoice.Voiceinfo;
import com.altavel.common.RemwordApp;
import com.altavel.tools.thread.DownOfflineThread;
import com.altavel.util.Constants;

import java.text.DecimalFormat;
import java.util.ArrayList;

import panso.remwordfour.R;

public class ListOffLineAdapter extends MBaseAdapter {
    private Activity mContext;
    private int resource;
    private LayoutInflater minflater;
    private ArrayList<Voiceinfo> list;
    /**
     * Formats the paused percentage with two decimals: a progress of 0.4567 prints as "45.67".
     */
    private DecimalFormat decimal = new DecimalFormat("0.00");
    private RemwordApp mainApp = null;
    // 0: voice ids of the form "id-type" are looked up by type
    private int OfflineType =0;

    /**
     * resource is the row layout and must contain the four rf_listvoice ids; the Activity's
     * Application must be a RemwordApp.
     */
    public ListOffLineAdapter(Activity context, int resource,
                              ArrayList<Voiceinfo> vlist,int OfflineType) {
        this.mContext = context;
        this.resource = resource;
        minflater = LayoutInflater.from(mContext);
        list = vlist;
        mainApp = (RemwordApp) mContext.getApplication();
        this.OfflineType=OfflineType;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = minflater.inflate(resource, null);
            viewHolder = new ViewHolder();
            viewHolder.voice_name = (TextView) convertView
                    .findViewById(R.id.rf_listvoice_title);
            viewHolder.current_state = (TextView) convertView
                    .findViewById(R.id.rf_listvoice_num);
            viewHolder.current_progress_text = (TextView) convertView.findViewById(R.id.rf_listvoice_updatenum);
            viewHolder.progressbar = (ProgressBar) convertView
                    .findViewById(R.id.rf_listvoice_progress);

            viewHolder.voice_name.setTextColor(mContext.getResources().getColorStateList(Constants.isLight ? R.drawable.rf_listview_item_text_title_status : R.drawable.rf_listview_item_text_title_status_dark));
            viewHolder.current_state.setTextColor(mContext.getResources().getColorStateList(Constants.isLight ? R.drawable.rf_listview_item_text_info_status : R.drawable.rf_listview_item_text_info_status_dark));
            viewHolder.current_progress_text.setTextColor(mContext.getResources().getColorStateList(Constants.isLight ? R.drawable.rf_listview_item_text_info_status : R.drawable.rf_listview_item_text_info_status_dark));

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Voiceinfo vinfo = list.get(position);
        viewHolder.voice_name.setText(vinfo.title);
        viewHolder.voiceid = vinfo.voiceid;
        // The default lookup uses the whole id and is kept when OfflineType is not 0.
        DownOfflineThread thread = mainApp.traversingThread(vinfo.voiceid);
        if (OfflineType == 0){
            // Example: "12-3" looks up type 3 of "12", while "12" alone falls back to the whole-id
            // lookup. A non-numeric part after the dash throws NumberFormatException.
            String ids[] =vinfo.voiceid.split("-");
            if (ids.length>1){
                thread =mainApp.traversingThreadbytype(ids[0],Integer.parseInt(ids[1]));
            }else{
                thread = mainApp.traversingThread(vinfo.voiceid);
            }
        }
        // importVoice 2 marks a package whose thread is importing; any other state, or no thread
        // at all, falls through to the stored progress below.
        if (thread != null && thread.data.importVoice == 2) {
            viewHolder.progressbar.setMax(thread.data.total);
            viewHolder.progressbar.setProgress(thread.data.progress);
            viewHolder.current_progress_text.setText(thread.data.progress_text);
            // Until had_save is true, the data is still being saved. After that, a step of 0 means
            // the package is still queued, so the bar spins indeterminately; a positive step shows
            // the thread's own status text.
            if(thread.data.had_save){
                if(thread.data.step>0){
                    viewHolder.progressbar.setIndeterminate(false);
                    viewHolder.current_state.setText(thread.data.progress_status);
                }else{
                    viewHolder.progressbar.setIndeterminate(true);
                    viewHolder.current_state.setText("等待下载...");
                }
            }else{
                viewHolder.progressbar.setIndeterminate(false);
                viewHolder.current_state.setText("正在保存数据...");
            }
            viewHolder.progressbar.setVisibility(View.VISIBLE);
        } else {
            viewHolder.progressbar.setIndeterminate(false);
            Log.e("vinfo.progress","vinfo.progress"+vinfo.progress);
            // Only a fraction strictly between 0 and 1 counts as paused; 0 and 1 fall through to
            // the static info. The max of 10000 keeps two decimals of the fraction: 0.4567 fills
            // 4567 of 10000.
            if (vinfo.progress > 0 && vinfo.progress < 1) {
                viewHolder.current_state.setText("已经暂停");
                viewHolder.current_progress_text.setText(decimal.format(vinfo.progress*100)+"％");
                viewHolder.progressbar.setMax(10000);
                viewHolder.progressbar.setProgress((int)(vinfo.progress * 10000));
                viewHolder.progressbar.setVisibility(View.VISIBLE);
            } else {
                // Only type 0 can color the update note red, and only when needupdateFlag is set.
                // An offlinetype outside 0 to 2 leaves both texts as the recycled view had them.
                switch(vinfo.offlinetype){
                    case 0:
                        viewHolder.current_state.setText(vinfo.capatity);
                        if (vinfo.needupdateFlag) {
                            Spanned text= Html.fromHtml("<font color='red'>"+vinfo.needupdate+"</font>");
                            viewHolder.current_progress_text.setText(text);
                        } else {
                            viewHolder.current_progress_text.setText(vinfo.needupdate);
                        }
                        break;
                    case 1:
                        viewHolder.current_state.setText(vinfo.capatity);
                        viewHolder.current_progress_text.setText(vinfo.needupdate);
                        break;
                    case 2:
                        viewHolder.current_state.setText(vinfo.capatity);
                        viewHolder.current_progress_text.setText(vinfo.needupdate);
                        break;
                }
                // The bar is emptied and hidden; the setIndeterminate(false) call above has
                // already stopped any spinner a recycled row carried.
                viewHolder.progressbar.setMax(0);
                viewHolder.progressbar.setProgress(0);
                viewHolder.progressbar.setVisibility(View.GONE);
            }
        }
        super.getView(position, convertView, parent);
        return convertView;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return list != null ? list.size() : 0;
    }

    private static class ViewHolder {
        TextView voice_name;
        TextView current_state;
        TextView current_progress_text;
        ProgressBar progressbar;
        /**
         * Records which package the row currently shows and is overwritten on each bind.
         */
        String voiceid;
    }


}

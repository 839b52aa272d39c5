/*
 * One activity serves two screens chosen by the IsAbout extra: the about screen shows the version
 * and device id, otherwise a feedback form with a send button in the action bar is shown. Sending
 * checks the trimmed text, shows a progress dialog and disables the button, then a worker thread
 * BSON-encodes a packet with opt, title and content and passes the bytes to sendMsg. The reply's
 * "ok" value is handled on the UI thread: the dialog is dismissed and the button re-enabled in
 * both cases, and the text is cleared only on success.
 */
package com.altavel.activity;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.dialog.ProgressBarDialog;

import org.bson.BSON;
import org.bson.BasicBSONObject;

import panso.remwordfour.R;

/**
 * 意见反馈
 *
 */
public class FeedbackAbout extends RemwordActionbarActivity {

	private ActionBar actionbar=null;
	private boolean isabout=false;
	private LinearLayout feedlayout=null,aboutlayout=null;
	private View saveView;
	private ImageButton createbutton;
	private TextView textInfo;
	private TextView textid,textversion;
	private EditText content;
	ProgressBarDialog barDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rf_feedbackabout);
		actionbar=getSupportActionBar();
		actionbar.setLogo(R.drawable.remword4);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM);
		isabout = getIntent().getBooleanExtra("IsAbout", false);
		// The dialog is built in both modes but shown only when feedback is sent.
		barDialog=mainApp.showProgress(this, false);
		feedlayout=(LinearLayout)findViewById(R.id.rf_system_setting_show2);
		aboutlayout=(LinearLayout)findViewById(R.id.rf_system_setting_show3);
		mainApp.mainLog(Log.WARN, "isabout", ">>>>>>>>>>>>>>"+isabout);
		if (isabout) {
			aboutlayout.setVisibility(View.VISIBLE);
			getSupportActionBar().setTitle(getResources().getString(R.string.remwordabout));
			RemwordAbout();
		}else{
			feedlayout.setVisibility(View.VISIBLE);
			getSupportActionBar().setTitle(getResources().getString(R.string.systemfeedback));
			
			// Assigns content, which the click listener reads; in about mode content is never
			// assigned.
			UserFeeBack();
			
			//save button
			saveView=getLayoutInflater().inflate(
					R.layout.rf_dict_comment_btn, null);
			createbutton=(ImageButton)saveView.findViewById(R.id.rf_user_send_commentview);
			createbutton.setImageDrawable(getResources()
					.getDrawable(isLight ? 
					R.drawable.rf_send_comment_view:
				    R.drawable.rf_send_comment_view_dark));
			createbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String Sdata=content.getText().toString().trim();
					// Input that is empty after trimming only shows the inputcontent toast;
					// nothing is sent and the button stays enabled.
					if(Sdata==null||Sdata.length()<1){
						mainApp.getToast(mainApp.getString(R.string.inputcontent)).show();
					}else{
						barDialog.show();
						UserFeedback("用户反馈",Sdata);
						// The button stays disabled until the worker posts a result, so a second
						// tap cannot send a duplicate while the request is pending.
						createbutton.setEnabled(false);
					}
				}
			});
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
			layout.gravity=(layout.gravity&~Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.RIGHT;
			actionbar.setCustomView(saveView,layout);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes the screen in both modes.
		if (item.getItemId()==android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * 初始化用户反馈
	 */
	private void UserFeeBack(){
		content=(EditText)findViewById(R.id.rf_feedback_content);
		content.setHint(mainApp.getString(R.string.systemfeedback));
		content.setSingleLine(false);
	}
	
	/**
	 * 用户反馈意见
	 * @param t title
	 * @param c content
	 */
	private  void UserFeedback(final String t,final String c){
	    Thread t1=new Thread(){
			public void run(){
				// The request is assembled by hand here and sent as raw encoded bytes through
				// sendMsg rather than through getBNData.
				BasicBSONObject send=new BasicBSONObject();
				send.append("opt", mainApp.FEEDBACK_PACKET);
				send.append("title", t);
				send.append("content", c);
				byte[] data=BSON.encode(send);
				BasicBSONObject userFeedBack=mainApp.sendMsg(data);
				// Any positive ok counts as success; zero or negative keeps the typed text so the
				// user can resend.
				if (userFeedBack.getInt("ok")>0) {
					runOnUiThread(new Runnable() {
						public void run() {
							barDialog.dismiss();
							mainApp.getToast(mainApp.getString(R.string.correction2)).show();
							content.setText("");
							createbutton.setEnabled(true);
						}
					});
				}else {
					runOnUiThread(new Runnable() {
						public void run() {
							barDialog.dismiss();
							mainApp.getToast(mainApp.getString(R.string.correction4)).show();
							createbutton.setEnabled(true);
						}
					});
				}
			}
		};
		t1.start();
	}
	
	private void RemwordAbout(){
		textInfo = (TextView) findViewById(R.id.rf_moreinfo);
		textversion = (TextView) findViewById(R.id.rf_vesion_name);
		// Shows CURVERNAME after a fixed label.
		textversion.setText("当前版本："+mainApp.CURVERNAME);
		// LinkMovementMethod makes links in rf_moreinfo respond to taps.
		textInfo.setMovementMethod(LinkMovementMethod.getInstance());
		textid=(TextView)findViewById(R.id.rf_id);
		// Adds 3.4 pixels of extra space between lines with the multiplier left at 1.0.
		textid.setLineSpacing(3.4f, 1.0f);
		textid.setText(getResources().getString(R.string.imei)+mainApp.PhoneImei);
	}
	@Override
	protected void onDestroy() {
		// Only logs before the normal teardown.
		mainApp.mainLog(Log.WARN, "FeedbackonDestroy", "---------onDestroy---------");
		super.onDestroy();
	}
}

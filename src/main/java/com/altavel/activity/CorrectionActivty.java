/*
 * Lets the user send a correction for one dictionary entry, whose dict_id and item_id arrive as
 * Intent extras. A send button in the action bar checks that the trimmed text is not empty, then
 * submit() makes the request on a new thread. The reply's "ok" value selects one of three toasts,
 * each posted back to the UI thread. Only a positive value closes the screen; otherwise the text
 * stays so the user can try again.
 */
package com.altavel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.catchexception.UncaughtExceptionHandler;
import com.altavel.common.RemwordApp;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

/**
 * 词条纠错
 *
 */
public class CorrectionActivty extends RemwordActionbarActivity {
	
	/**
	 * Alias for this, used from the Up handler.
	 */
	private CorrectionActivty context=this;
	private String dict_id,item_id;
	private EditText content;
	
	private ImageButton saveCorrection;
	private View saveView;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {	
			case android.R.id.home:
				// Respond to the action bar's Up/Home button
				context.finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private UncaughtExceptionHandler crashHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installed after super.onCreate; onDestroy puts back the one it replaced.
		Thread.setDefaultUncaughtExceptionHandler(crashHandler = new UncaughtExceptionHandler(this));
		setContentView(R.layout.rf_user_correction);
		getSupportActionBar().setLogo(R.drawable.rf_dict_title_bg);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);// 返回Home键可用
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM);
		
		// mainApp is assigned from the Application before any toast or request uses it.
		mainApp=(RemwordApp)getApplication();
		content=(EditText) findViewById(R.id.rf_correction_content);
		content.setSingleLine(false);
		content.setHint(getResources().getString(R.string.content));
		Intent intent = getIntent();
		// The activity must be started with extras; a missing key gives null, which is sent
		// unchanged as dict_id or key.
		Bundle bundle = intent.getExtras();
		dict_id=bundle.getString("dict_id");
		item_id=bundle.getString("item_id");
		//save button
		saveView=getLayoutInflater().inflate(
				R.layout.rf_dict_comment_btn, null);
		saveCorrection=(ImageButton)saveView.findViewById(R.id.rf_user_send_commentview);
		saveCorrection.setImageDrawable(getResources()
				.getDrawable(isLight ? 
				R.drawable.rf_send_comment_view:
			    R.drawable.rf_send_comment_view_dark));
		saveCorrection.setOnClickListener(click);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
		// Keeps vertical gravity bits and forces the button to the right end of the action bar.
		layout.gravity=(layout.gravity&~Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.RIGHT;
		getSupportActionBar().setCustomView(saveView,layout);
	}
	@Override
	protected void onDestroy() {
		crashHandler.restore();
		super.onDestroy();
	}
	 View.OnClickListener click=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Trimming makes whitespace-only input count as empty, so it shows the correction1
			// toast and sends nothing.
			String Sdata=content.getText().toString().trim();
			if(Sdata.length()<=0){
				mainApp.getToast(getResources().getString(R.string.correction1)).show();
			}else{
				submit();
			}
		}
	 };
	 
	 /**
	  * 提交纠错
	  */
	 private void submit(){
		 Thread t=new Thread(){
			public void run(){
				// The text is read again when the thread runs, so the value sent is what the field
				// holds at that moment.
				final String Sdata=content.getText().toString().trim();
				// Keys and values are parallel arrays: dict_id goes as "dict_id", item_id as "key"
				// and the text as "content"; both trailing arguments are null.
				BasicBSONObject info=mainApp.getBNData(mainApp.ERRORCORRECTION, 
						new String[]{"dict_id","key","content"},new String[]{dict_id,item_id,Sdata},
						null,null);
				// Three outcomes: ok greater than 0 shows correction2 and finishes, ok equal to
				// -100 shows correction3, any other value (for example 0) shows correction4.
				if (info.getInt("ok")>0) {
					runOnUiThread(new Runnable() {
						public void run() {
							mainApp.getToast(getResources().
									getString(R.string.correction2)).show();
						}
					});
					// Called from the worker thread right after posting the toast; only the
					// success path closes the activity.
					finish();
				}else if (info.getInt("ok")==-100) {
					runOnUiThread(new Runnable() {
						public void run() {
							mainApp.getToast(getResources().
									getString(R.string.correction3)).show();
						}
					});
				}else {
					runOnUiThread(new Runnable() {
						public void run() {
							mainApp.getToast(getResources().
									getString(R.string.correction4)).show();
						}
					});
				}
			}
		};
		t.start();
	 }
}

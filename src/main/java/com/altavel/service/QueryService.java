/*
 * Watches the clipboard, looks up each newly copied text and shows the first match in a
 * ClipboardResult view. Where the primary-clip listener is used, ClipboardListener reacts to
 * changes; on older levels and JELLY_BEAN_MR2, DelayHandler polls the legacy clipboard every 100
 * ms once startCheckClip is called. Both paths compare the text with the "last_copy_word"
 * preference, so each new text is looked up once. They then call queryDictAndProcess, which
 * searches local data on a worker thread and falls back to a network query. freshHandler brings
 * the result back to the service's thread and drops it unless it is for the latest word.
 */
package com.altavel.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;

import com.altavel.common.RemwordApp;
import com.altavel.util.Constants;
import com.altavel.view.ClipboardResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.bson.BasicBSONObject;

import panso.remwordfour.R;

public class QueryService extends Service {
	
	/**
	 * Lets clients bound in the same process get the service instance, for example to call
	 * setWatching.
	 */
	private final IBinder binder = new LocalBinder();	
	private ClipboardManager clipboard;
	private ClipboardResult  mView;
	final String SOME_ACTION = "com.altavel.service.QueryService.AlarmReceiver";
	DelayHandler handler;
	RemwordApp mainApp;
	private android.text.ClipboardManager oldClipboard;
	/**
	 * The word of the latest look-up; freshHandler uses it to drop stale results.
	 */
	private String tempWord="";
	private String name="";
	private String desc="";
	private String did="";
	
	
	/**
	 * Gates queryDictAndProcess and each polling check; once false, no new look-up starts.
	 */
	private boolean mIsWatching = true;
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public class LocalBinder extends Binder {
		public QueryService getService() {
			return QueryService.this;
		}
	}

	/**
	 * Op 2 stops watching; op 1, any other value, or a missing "op" (read as 0) starts it; an
	 * intent without extras does nothing.
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		Bundle bundle = null;
		if (intent != null) {
			bundle = intent.getExtras();
		}
		if (bundle != null) {
			int opt = bundle.getInt("op");
			switch (opt) {
			case 1:
				startCheckClip();
				break;
			case 2:
				stopCheckClip();
				break;
			default:
				startCheckClip();
				break;
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		mainApp = (RemwordApp) this.getApplication();
		
		// The listener is registered from API 11 except on JELLY_BEAN_MR2, which falls back to the
		// legacy clipboard and polling.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
			clipboard = (ClipboardManager) (getSystemService(Context.CLIPBOARD_SERVICE));
			clipboard.addPrimaryClipChangedListener(new ClipboardListener());
		} else {
			oldClipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		}
		
		handler = new DelayHandler(this,this);
	}
	
	/**
	 * Inflates the view once and reuses it, setting it focusable and moving it to 0,0 on every
	 * call.
	 */
	private void createView() {       
        if(mView==null){            
            mView=(ClipboardResult) LayoutInflater.from(this).inflate(R.layout.rf_clipboardresult, null,false);           
        }
        mView.setFocusable(true);        
        mView.setXY(0,0);
     
    }
	
	public void setWatching(boolean mIsWatching) {
		this.mIsWatching = mIsWatching;
	}
	
	
	private void showLocalResult() {
		createView();
		mView.setData(QueryService.this,tempWord, name,desc,did, false);
	}
	
	private void showNoResult() {
		createView();
		// Shows the word with no name and the "nodata" text, with the last flag set to true.
		mView.setData(QueryService.this,tempWord,null, getResources().getString(R.string.nodata),"",true);
	}

	
	/**
	 * Records the word as the latest and clears the shared fields before starting the thread.
	 */
	public synchronized void queryDictAndProcess(final String word) {
		if (this.mIsWatching) {
			tempWord=word;
			name = did = desc = "";
			new Thread() {
				// This look-up's own result, handed to the UI thread with its word, so that a
				// look-up still running for an earlier word cannot show its result for this one.
				String name = "", did = "", desc = "";
				public void run() {
					 boolean isfind=false;
					 // The local query asks for one entry of type 4. It counts as found only if
					 // that entry has a non-empty items list. An entry without items still falls
					 // back to the network, and its name and did stay in place if the network
					 // returns nothing.
					 ArrayList<BasicBSONObject> arrayList = (ArrayList<BasicBSONObject>) mainApp.getBNData(mainApp.CHECKLOCALDATA,
								new String[] { "key" },
								new String[] { word },
								new String[] { "skip" , "limit", "type"},
								new int[] { 0, 1, 4 }).get("list");	
					 if(arrayList!= null&&arrayList.size()>0){
						 name=arrayList.get(0).getString("name");
						 did=arrayList.get(0).getString("did");
						 ArrayList<BasicBSONObject> temp=(ArrayList<BasicBSONObject>) arrayList.get(0).get("items");
							 if(temp!=null&&!temp.isEmpty()) {				
								 desc=temp.get(0).getString("desc");
								 isfind=true;
							 }	
					 }		 
					 if(!isfind){
						 // The network query asks for one entry of type 5 and overwrites name, did
						 // and desc only when it returns one.
						 arrayList = (ArrayList<BasicBSONObject>) mainApp.getBNData(mainApp.NETQUERYDATA,
								new String[] { "key" },
								new String[] { word },
								new String[] { "skip" , "limit", "type"},
								new int[] { 0, 1, 5 }).get("list");
						 if(arrayList!= null&&arrayList.size()>0){
							 name=arrayList.get(0).getString("name");
							 did=arrayList.get(0).getString("did");
						     ArrayList<BasicBSONObject> temp=(ArrayList<BasicBSONObject>) arrayList.get(0).get("items");
							 if(temp!=null&&!temp.isEmpty())				
								 desc=temp.get(0).getString("desc");
						}
					 }
					 Log.e("did",""+did);
					
					 Message msg=new Message();
					
					 // Code 1 needs a desc with more than one character after trimming; for
					 // example, "a", blank or null gives code 2, the no-result view.
					 if(desc !=null && desc.trim().length()>1)
						 msg.what=1;
					 else
						 msg.what=2;
					 msg.obj = new String[] { word, name, desc, did };
					 
					 freshHandler.sendMessage(msg); 
				}
			}.start();

		}
	}
	
	private Handler freshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String[] result = (String[]) msg.obj;
			if (!result[0].equals(tempWord))
				return; // a look-up for a word copied before the last one
			// Copies this look-up's values into the fields read by showLocalResult.
			name = result[1];
			desc = result[2];
			did = result[3];
			if(msg.what==1)
				showLocalResult();
			else if(msg.what==2)
				showNoResult();
		}
	};
	

	/**
	 * Stores the text already on the legacy clipboard as the last word, so it is not looked up
	 * when polling begins.
	 */
	public void start() {
		if (oldClipboard != null && oldClipboard.hasText()) {
			CharSequence copyText = oldClipboard.getText();
			if (copyText != null && copyText.length() > 0) {
				Constants.editor.putString("last_copy_word", copyText.toString()).commit();
			}
		}
		initWatch();
	}

	private void initWatch() {
		// Removes any pending poll first, so repeated start calls do not run two polling chains.
		handler.removeMessages(1);
		handler.sendEmptyMessageDelayed(1, 100);
	}

	/**
	 * Only the legacy clipboard needs polling; on listener levels this does nothing.
	 */
	public void startCheckClip() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
			start();
		}
	}
	
	public void stopCheckClip() {
		mIsWatching = false;	
		 stopSelf();
	}

	@SuppressLint("NewApi")
	class ClipboardListener implements ClipboardManager.OnPrimaryClipChangedListener  {
		@Override
		public void onPrimaryClipChanged() {
			String preClipboardText = Constants.SystemSetting.getString("last_copy_word", "");
			ClipData clip = clipboard.getPrimaryClip();
			// Only the first item's text is used; a clip whose first item has no text yields null
			// and is ignored.
			CharSequence copyText = clip == null ? null : clip.getItemAt(0).getText();
			if (copyText != null && copyText.length() > 0) {
				String clipboardText = copyText.toString();
				if (preClipboardText == null || !clipboardText.equals(preClipboardText)) {
					preClipboardText = clipboardText;
					queryDictAndProcess(clipboardText);
					// The preference must be saved before the clip is set again, because setting
					// it fires this listener again and the equality check then stops a second
					// look-up.
					Constants.editor.putString("last_copy_word",clipboardText).commit();
					clipboard.setPrimaryClip(ClipData.newPlainText("label", preClipboardText));
				}

			}
		}
	}

	/**
	 * Polls the legacy clipboard and reuses the last-word check from ClipboardListener.
	 */
	class DelayHandler extends Handler {

		WeakReference<QueryService> mServiceRef;
		DelayHandler(QueryService service, QueryService activity){  
            mServiceRef = new WeakReference<QueryService>(activity);  
        } 
		
		@Override
		public void handleMessage(Message msg) {
			QueryService mService = mServiceRef.get(); 
			if (msg.what == 1) {
				if (oldClipboard.hasText() && mIsWatching) {
					CharSequence copyText = oldClipboard.getText();
					if (copyText != null && copyText.length() > 0) {
						String clipboardText = copyText.toString();
						String preClipboardText = Constants.SystemSetting.getString("last_copy_word","");
						if (preClipboardText == null || !clipboardText.equals(preClipboardText)) {
							preClipboardText =clipboardText;
							mService.queryDictAndProcess(clipboardText);
							// Writing the same text back does not trigger a look-up, because the
							// next poll finds it equal to the stored word.
							oldClipboard.setText(preClipboardText);
							Constants.editor.putString("last_copy_word",clipboardText).commit();
						}
					}
				}
				// Schedules the next poll after every check, even when mIsWatching is false; only
				// removeMessages ends the chain.
				sendEmptyMessageDelayed(1, 100);
			}
		}
	}
}

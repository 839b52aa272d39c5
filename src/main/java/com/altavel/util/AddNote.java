/*
 * Adds a looked-up word, or a custom note, to one of the user's notebooks. AddNote stores the
 * entry, then uses a default notebook when getDefaultBook finds one, or else fetches the book list
 * and shows a dialog whose single-choice list and confirm button pick the notebook. Either way add
 * posts 5 to close the dialog and runs addToBook on a new thread, which sends the add request,
 * posts a result code to handler for a toast and calls the listener's Over. index and the listener
 * persist between calls, and handler is a no-argument Handler, so the object must be built on a
 * thread with a Looper.
 */
package com.altavel.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.altavel.adapter.RadioButtonAdapter;
import com.altavel.common.RemwordApp;
import com.altavel.dialog.ButtonDialog;
import com.altavel.dialog.ProgressBarDialog;
import com.altavel.view.HTML5WebView;

import java.util.ArrayList;
import java.util.HashMap;

import org.bson.BSON;
import org.bson.BasicBSONObject;

import panso.remwordfour.R;

public class AddNote
{
	
	/**字典id**/
	private String dict_id;
	
	/**词条标题**/
	private String name;
	/**词条内容**/
	private String desc;
	/**是否有声音文件**/
	private int voice;
	//是否在线
	private int online;
    //要添加到的笔记本id
	private String bookid;
	/**
	 * Set only by the three-argument constructor; when present, getDefaultBook asks for the
	 * dictionary's default notebook first.
	 */
	private String dId;
	
	private Activity context;
	private RemwordApp mainApp;
	/**
	 * Rows of the server's book list, shared with the adapter; each row's isChecked is 1 for the
	 * selected row and 0 for the rest.
	 */
	private ArrayList<HashMap<String, Object>> noseInfos;
	private RadioButtonAdapter adapter;
	private LinearLayout.LayoutParams params;
	private ListView listView;
	private ButtonDialog buttonDialog;
	private ProgressBarDialog barDialog;
	private onAddListener addListener;
	/**
	 * Row chosen in noseInfos, read by the confirm button. It is kept across calls (reset when past
	 * the end), so a later list preselects the same position.
	 */
	private int index = 0;
	
	private HTML5WebView webView;
	/**isNotes 为true时按自定义笔记添加**/
	public boolean isNotes = false;
	/**设置监听**/
	public void setOnAddOverListener(onAddListener addOverListener)
	{
		this.addListener = addOverListener;
	}
	/**添加完毕后操作的接口**/
	public interface onAddListener
	{
		void Over();
		void Back();
		void Confirm();
		void Cancel();
	}
	
	public AddNote(Activity activity, HTML5WebView webView)
	{
		this(activity);
		this.webView = webView;
	}
	
	// did用于添加单词时查询对应词典的默认笔记
	public AddNote(Activity activity, HTML5WebView webView,String did)
	{
		this(activity);
		this.webView = webView;
		dId = did;
	}
	
	/**
	 * 构造函数 完成AddNote方法初始化的操作
	 * @param activity
	 */
	public AddNote(Activity activity)
	{
		context = activity;
		mainApp = (RemwordApp) activity.getApplication();
		noseInfos = new ArrayList<HashMap<String, Object>>();
		
		adapter = new RadioButtonAdapter(context, noseInfos);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		listView  = new ListView(activity);
        listView.setLayoutParams(params);
        listView.setDividerHeight(1);
        listView.setCacheColorHint(context.getResources().getColor(R.color.transparent_background1));
        
        listView.setAdapter(adapter);
        
        
        
		buttonDialog = new ButtonDialog(activity)
		{
			// Back on the notebook dialog calls the listener's Back before closing.
			public void onBackPressed()
			{
				if (addListener != null)
				{
					addListener.Back();
				}
				super.onBackPressed();
			}
		};
		buttonDialog.setView(listView);//添加进列表
		buttonDialog.setTitle(activity.getResources().getString(R.string.addnotes5));
		
		//确定按钮的实现
		buttonDialog.setConfirm(context.getString(R.string.confirm), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Adds to the row at index, set either by a tap on the list or by the preselection
				// in AddNote.
				add(noseInfos.get(index).get("id")+"");
				
				if (addListener != null)
				{
					addListener.Confirm();
				}
			}
		});
		
		//取消按钮的实现
		buttonDialog.setCancel(context.getString(R.string.cancel), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				buttonDialog.dismiss();
				
				if (addListener != null)
				{
					addListener.Cancel();
				}
			}
		});
		
		//分隔线的实现
		listView.setDivider(mainApp.getDrawable(context,R.drawable.rf_dialoglistline));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				if(parent != null)
				{
					// Marks only the tapped row as checked and remembers it in index for the
					// confirm button.
					for (int i = 0; i < noseInfos.size(); i ++)
					{
						if (position == i)
						{
							noseInfos.get(i).put("isChecked", 1);
							index = i;
						}
						else
						{
							noseInfos.get(i).put("isChecked", 0);
						}
					}
					
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		barDialog = new ProgressBarDialog(activity);
		barDialog.setMessage(mainApp.getString(R.string.waitforDownload));
		barDialog.setCancelable(false);
	}
	
	/**
	 * 添加笔记的入口
	 * @param dictid
	 * @param bookname
	 * @param desc
	 */
	public void AddNote(String dictid,String bookname, String desc)
	{
		AddNote(dictid, bookname, desc, 0, 0);
	}
	/***
	 * AddNote是添加笔记的入口，这个方法根据传入的dictid等参数做出相应操作
	 * @param dictid  此单词的词典ID
	 * @param bookname 此单词查到的意思
	 * @param desc 此单词查到意思的描述
	 * @param online 0：离线  1：在线
	 * @param voice 0：没有声音  1：有声音
	 */
	public void AddNote(String dictid,String bookname, String desc,int online,int voice)
	{
	 	mainApp.mainLog(Log.WARN, "AddNote", "开始");
		
		//传入参数
		this.dict_id = dictid;
		
		// A non-empty page name from webView replaces bookname and clears desc; with no webView or
		// an empty name, the arguments are used.
		String temp = webView == null? null : webView.getName();
		//优先使用网页名称
		if(temp == null || "".equals(temp))
		{
			this.name = bookname;
			this.desc = desc;
		}
		else
		{
			this.name = temp;
			this.desc = "";
		}

		this.online = online;
		this.voice = voice;
		
		// 获取默认笔记id
		bookid = getDefaultBook();
		// With a default notebook the dialog is skipped and the entry is added straight away.
		if (!TextUtils.isEmpty(bookid))
		{
			add(bookid);
		}
		else
		{
			//获取笔记本列表
			BasicBSONObject basicBSONObject = new BasicBSONObject();
			basicBSONObject.append("opt", mainApp.GETBOOKLIST);
			basicBSONObject.append("groupid", "all");
			
			BasicBSONObject response = mainApp.sendMsg(BSON.encode(basicBSONObject));
			
			// ok -100 only shows the login prompt; the list and dialog are left as they were.
			if(response.getInt("ok") == -100)
			{
				Login();
			}
			else
			{
				noseInfos.clear();
				
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) response.get("books");
				if (list != null)
				{
					noseInfos.addAll(list);
				}
				adapter.notifyDataSetChanged();
				// An empty or missing book list shows the no-notebook toast instead of the dialog.
				if (noseInfos.size() < 1)
				{
					handler.sendEmptyMessage(1);
				}
				else
				{
					// With more than three notebooks the list height is fixed at 208 dp.
					params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, noseInfos.size() > 3 ? mainApp.dip2px(context,208) : LinearLayout.LayoutParams.WRAP_CONTENT);
					listView.setLayoutParams(params);
					// index survives from an earlier call; past the end it falls back to the first
					// row, so with 5 rows and index 6, row 0 is preselected.
					if (index >= noseInfos.size()) index = 0;
					
					for (int i = 0; i < noseInfos.size(); i ++)
					{
						if (i == index)
						{
							noseInfos.get(i).put("isChecked", 1);
						}
						else
						{
							noseInfos.get(i).put("isChecked", 0);
						}
					}
					
					adapter.notifyDataSetChanged();
					buttonDialog.show();
				}
			}
		}
		mainApp.mainLog(Log.WARN, "AddNote", "结束");
	}
	
	
	private void DisplayToast(String str)
	{
		mainApp.getToast(str).show();
	}

	// 获取默认笔记,如果没有返回空
	public String getDefaultNoteId()
	{
		// Calls GetSystemSetting before reading default_book from DefaultSetting; a null or empty
		// value returns "".
		mainApp.GetSystemSetting();
		if(mainApp.DefaultSetting != null && mainApp.DefaultSetting.getString("default_book")!=null && !"".equals(mainApp.DefaultSetting.getString("default_book")))
		{
			return mainApp.DefaultSetting.getString("default_book");
		}
		else
		{
			return "";
		}
	}

	/**
	 * 
	 * @return 返回书的id
	 */
	public String getDefaultBook()
	{
		String str = "";
		// Without dId only the global default is used; with dId the dictionary's default wins and
		// the global one is used when it is empty.
		if (TextUtils.isEmpty(dId))
		{
			str = getDefaultNoteId();
		}
		else
		{
			str = getDefaultDictBook();
			if (TextUtils.isEmpty(str))
			{
				str = getDefaultNoteId();
			}
		}
		return str;
	}
	
	//根据字典id 获取默认笔记本id
	public String getDefaultDictBook()
	{
		String str_book_id = "";
		// Request 411 sends dict_id, not dId, so it depends on AddNote having stored dict_id
		// first; any ok other than 1 returns "".
		BasicBSONObject reply = mainApp.getBNData(411, new String[]{"dict_id"}, new String[]{dict_id}, null, null);
		if(reply.getInt("ok")==1)
		{
			str_book_id = reply.getString("default_bookid");
		}
		return str_book_id;
	}
	
	public void add(final String book_id)
	{
		// Message 5 closes the notebook dialog; the request then runs on a new thread so sendMsg
		// does not block the calling thread.
		handler.sendEmptyMessage(5);
		new Thread()
		{
			public void run()
			{
				addToBook(book_id);
			};
		}.start();
	}
	
	/**
	 * 添加笔记到指定笔记本
	 */
	public void addToBook(String book_id)
	{
		mainApp.mainLog(Log.WARN, "a", "开始");
		BasicBSONObject basicBSONObject = new BasicBSONObject();
		
		// A custom note is sent when isNotes is set or there is no dictionary id; its content
		// joins name and desc with <br/>.
		if (isNotes || TextUtils.isEmpty(dict_id))
		{
			basicBSONObject.append("opt", mainApp.ADDCUSTOMZINE);
			basicBSONObject.append("book_id", book_id);
			basicBSONObject.append("title", name);
			basicBSONObject.append("content", name + "<br/>" + desc);
			
			mainApp.mainLog(Log.WARN, "=====>>>", "自定义笔记");
		}
		else
		{
			//打包参数
			basicBSONObject.append("opt", mainApp.PACKET_TYPE_DICT_ITEM_ADD_TO_BOOK);
			basicBSONObject.append("dict_id", dict_id);
			basicBSONObject.append("name", name);
			basicBSONObject.append("book_id", book_id);
			basicBSONObject.append("desc", desc);
			
			basicBSONObject.append("online", online);
			basicBSONObject.append("voice", voice);
		}

		//发送
		BasicBSONObject response = mainApp.sendMsg(BSON.encode(basicBSONObject));
		mainApp.mainLog(Log.WARN, "object", response.toString());
		// Read through a string, so ok is accepted as any value whose text is an integer.
		int ok = Integer.parseInt("" + response.get("ok"));
		// -3 posts 2, -10 posts 6, which the handler's switch does not show, and any other value
		// up to 0 posts 3; a positive ok clears mainApp.TaskObject and posts 4.
		if (ok <= 0) 
		{
			if (ok == -3)
			{
				handler.
				sendEmptyMessage(2);
			}
			else if(ok == -10)
			{
				handler.sendEmptyMessage(6);
			}
			else
			{
				handler.sendEmptyMessage(3);
			}
		}
		else 
		{
			mainApp.TaskObject=null;
			handler.sendEmptyMessage(4);
		}
		// barDialog is dismissed, on the UI thread, only when the activity is finishing.
		if (context != null && context.isFinishing())
		{
			context.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (barDialog.isShowing())
					{
						barDialog.dismiss();
					}
				}
			});
		}
		// With a webView, Over is skipped while webView.isGoBack is true; without one it is called
		// whenever a listener is set. Either way it runs on the worker thread.
		if (webView != null)
		{
			
			if (!webView.isGoBack && addListener != null)
			{
				addListener.Over();
			}
		}
		else
		{
			if(addListener != null)
			{
				addListener.Over();
			}
		}
		mainApp.mainLog(Log.WARN, "a", "结束");
	}
	
	/****************通用的处理********************/
	
	Handler handler = new Handler()
	{
		public void dispatchMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1: // 无笔记本
				DisplayToast(context.getResources().getString(R.string.addnotes1));// 建议创建新笔记
				break;
			case 2:
				DisplayToast(context.getResources().getString(R.string.addnotes2));// 默认笔记不存在
				break;
			case 3:
				DisplayToast(context.getResources().getString(R.string.addnotes4));// 添加出错
				break;
			case 4:
				DisplayToast(context.getResources().getString(R.string.addentrysuccess));// 添加成功
				break;
			case 5:
				if (buttonDialog.isShowing())
				{
					buttonDialog.dismiss();
				}
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * 获取笔记本列表返回-100时弹出登录提示对话框
	 */
	public void Login()
	{
		// A local dialog separate from the notebook dialog field; its confirm button only
		// dismisses it.
		final ButtonDialog buttonDialog = new ButtonDialog(context);
		buttonDialog.setTitle(context.getString(R.string.dialogtitle));
		buttonDialog.setContent(context.getString(R.string.logtip));
		buttonDialog.setConfirm(context.getString(R.string.confirm), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				buttonDialog.dismiss();
			}
		});
		buttonDialog.show();
	}
}

/*
 * Syncs each book id in notelist with the server over one SocketClient: for each it sends a
 * start-sync packet and reads replies until the book finishes, fails or isbreak is set, turning
 * progress replies into progress, proText and handler message 17. After the loop it posts 19,
 * waits for the opt 306 reply if none has come yet, and closes the socket. An ok of -100 leads to
 * a purchase-limit dialog on the activity's UI thread, or a toast; otherwise it posts 104, and
 * then 20 unless the run was broken off. SetHandler and RemoveHandler attach and detach the
 * receiver of these messages while the thread runs.
 */
package com.altavel.tools.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.altavel.activity.MainInterface;
import com.altavel.common.RemwordApp;
import com.altavel.dialog.ShowMessageDialog;
import com.altavel.socket.SocketClient;

import java.util.ArrayList;

import org.bson.BSON;
import org.bson.BasicBSONObject;

import panso.remwordfour.R;

public class SynNotesThread extends Thread
{
	//取消同步
	public boolean ISbreakAll = false;
	/**
	 * Checked before each book and before each reply; set from outside to stop the current book,
	 * or set here by an ok of -100 to stop all books.
	 */
	public boolean isbreak = false;
	public String CurNoteid = "";
	//当前同步进度和表示
	public int progress = 0;
	public String proText = "";
	
	public String uplogtext = "";
	public String downlog = "";
	public String downnote = "";
	
	/**
	 * Ids of books whose sync ended with ok 1 and state 0, in the order they finished.
	 */
	public ArrayList<String> Oknotelist = new ArrayList<String>();
	public RemwordApp mainApp;
	public ArrayList<String> notelist;
	public Handler handler = null;
	//同步时的Activity
	MainInterface activity;
	
	public boolean IsLimit = false;
	//本次同步总数量
	private int total = 0;
	//购买提示
	public String Limitstr = "";
	
	SocketClient upnotesocket = null;
	
	private boolean IsEnd = false;
	
	public SynNotesThread(RemwordApp mApp,ArrayList<String> notelistArray,MainInterface activity)
	{
		mainApp = mApp;
		notelist = notelistArray;
		this.activity = activity;
		
		uplogtext = mainApp.getString(R.string.upnotelog);
		downlog = mainApp.getString(R.string.downnotelog);
		downnote = mainApp.getString(R.string.downnotetext);
	}
	
	@Override
	public void run()
	{
		super.run();
		// Registered in mainApp.notethread for the whole run and removed just before message 20 is
		// posted.
		mainApp.notethread.add(this);
		int size = notelist.size();
		upnotesocket = new SocketClient(mainApp);
		BasicBSONObject currentNoteDatas;
		for(int i = 0; i < size && !isbreak; i++)
		{
			CurNoteid = notelist.get(i);
			currentNoteDatas =  new BasicBSONObject();
			currentNoteDatas.append("opt", mainApp.PACKET_TYPE_START_SYNC_BOOK_DATA);
			currentNoteDatas.append("book_id", CurNoteid);
			
			upnotesocket.OutputMessage(BSON.encode(currentNoteDatas));
			boolean state = true;
			while(state)
			{
				
				if(isbreak)
				{
					// Tells the server to stop this book; unless ISbreakAll is set, isbreak is
					// cleared so the for loop goes on with the next book.
					mainApp.getBNData(mainApp.INTERRUPT_NOTES_SYNC, new String[]{"book_id"}, new String[]{CurNoteid}, null, null);
					if(!ISbreakAll)
					{
						isbreak = false;
					}
					break;
				}
				
				currentNoteDatas = upnotesocket.ReadMessage();
				// A 306 reply marks the end; IsEnd lets the code after the loop skip waiting for
				// it.
				if(currentNoteDatas.getInt("opt")==306)
				{
					IsEnd = true;
				}
				
				if(currentNoteDatas.getInt("ok") > 0)
				{
					// ok 1 with state 0 ends this book; message 19 carries "id,total", where total
					// is the last total received, possibly from an earlier book.
					if(currentNoteDatas.getInt("ok")==1  && currentNoteDatas.getInt("state") ==0)
					{
						Oknotelist.add(notelist.get(i));
						if(handler != null)
						{
							Message msg = new Message();
							msg.what = 19;
							msg.obj = CurNoteid + "," + total;		
							handler.sendMessage(msg);
						}
						break;
					}
					else
					{
						total = currentNoteDatas.getInt("total");
						int curent = currentNoteDatas.getInt("current");
						if(total > 0)
						{
							// Clamps current to total before the percentage: current 12 with total
							// 10 gives 100; current 3 with total 8 gives 300/8 = 37 by integer
							// division.
							curent = curent > total? total : curent;
							progress = curent * 100/total;
							
							// Steps 1, 2 and 3 choose the upload, download-log and download-note
							// template, with [0] replaced by current and [1] by total; any other
							// step keeps the previous proText.
							if(currentNoteDatas.getInt("step") == 1)
							{
								String tempuptext = uplogtext.replace("[0]", curent+"");
								tempuptext = tempuptext.replace("[1]", total+"");
								proText = tempuptext;
							}
							else if(currentNoteDatas.getInt("step") == 2)
							{
								String tempdowntext = downlog.replace("[0]", curent+"");
								tempdowntext = tempdowntext.replace("[1]", total+"");
								proText = tempdowntext;
							}
							else if(currentNoteDatas.getInt("step") == 3)
							{
								String tempnoteText = downnote.replace("[0]", curent+"");
								tempnoteText = tempnoteText.replace("[1]", total+"");
								proText = tempnoteText;
							}
							mainApp.mainLog(Log.WARN,"synnote", progress+"\n"+proText);
							
							if(handler != null)
							{
								handler.sendEmptyMessage(17);
							}
						}
					}
				}
				else 
				{
					// ok -100 stops every remaining book through isbreak and keeps the server's
					// error as the prompt unless it is null or shorter than 4 characters; any
					// other ok of 0 or less only ends this book.
					if(currentNoteDatas.getInt("ok")==-100)
					{
						isbreak = true;
						IsLimit = true;
						Limitstr  = currentNoteDatas.getString("error");
						if(Limitstr == null || Limitstr.length() < 4)
						{
							Limitstr =mainApp.getString(R.string.viplimit); 
						}
					}
					break;
				}
			}
		}
		if(handler != null)
		{
			handler.sendEmptyMessage(19);
		}
		// If no 306 reply has arrived, reads again every 10 ms until one does, so the socket is
		// closed only after it.
		if(!IsEnd)
		{
			currentNoteDatas = upnotesocket.ReadMessage();
			while(currentNoteDatas.getInt("opt")!=306)
			{
				try 
				{
					Thread.sleep(10);
				} catch (Exception e){}
				
				currentNoteDatas = upnotesocket.ReadMessage();
			}
			mainApp.mainLog(Log.WARN, "306", ""+currentNoteDatas);			
		}
		
		if(upnotesocket != null)
		{
			upnotesocket.closeSocket();
			upnotesocket = null;
		}
		
		// The dialog is built on the UI thread. activity is null after RemoveHandler (also when
		// that comes before the posted dialog runs), and then only a toast is shown.
		if(IsLimit )
		{	if(activity != null)
			{
				activity.runOnUiThread(new Runnable() 
				{
					public void run()
					{
						MainInterface activity = SynNotesThread.this.activity;
						if(activity == null)
						{
							mainApp.getToast(mainApp.getString(R.string.synnoteerror)).show();
							return;
						}
						ShowMessageDialog viplimit = new ShowMessageDialog(activity, Limitstr,mainApp.getString(R.string.taobaopay),mainApp);
						viplimit.show();
						// Posts 29 to the activity's own handler once the dialog is shown.
						activity.handler.sendEmptyMessage(29);
					}
				});
			}
			else
			{
				mainApp.getToast(mainApp.getString(R.string.synnoteerror)).show();
			}
		}
		else
		{
			if(handler != null)
			{
				handler.sendEmptyMessage(104);
			}
		}
		mainApp.notethread.remove(this);
		// 20 is sent unless isbreak is still set, which is the case after an ok of -100 or after a
		// break with ISbreakAll.
		if(handler != null && !isbreak)
		{
			handler.sendEmptyMessage(20);
		}
		
		// Cleared so another call to run waits for 306 again.
		IsEnd = false;
	}
	
	public void SetHandler(Handler notehandler)
	{
		handler = notehandler;
	}
	
	public void RemoveHandler()
	{
		// Drops pending progress (17) messages and detaches handler and activity, so later
		// progress is not reported and the limit case falls back to a toast; with no handler set,
		// nothing changes.
		if(handler != null)
		{
			handler.removeMessages(17);
			handler = null;
			activity = null;
		}
	}
}

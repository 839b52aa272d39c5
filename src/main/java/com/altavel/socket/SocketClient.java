package com.altavel.socket;

import android.util.Log;

import com.altavel.common.RemwordApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.bson.BSON;
import org.bson.BasicBSONObject;

import panso.remwordfour.R;

/**
 * Holds one TCP connection to mainApp.hostip and mainApp.port. Each request is the ASCII bytes
 * "BSON" followed by an encoded document. Each reply is read as one length-prefixed BSON document.
 */
public class SocketClient {
	private RemwordApp mainApp;
	private Socket client;
	private int StartNum = 0;
	private byte[] seadmsg = null;
	private byte[] seadmsgbak = null;
	private int initnum=0;
	
	Integer lock = 0;


	public SocketClient(RemwordApp mainApp) {
		this.mainApp = mainApp;
		initSocket();
		
	}

	private void initSocket() {

		try {
			 // Blocks until BaseCheckConnect reports a connection, so constructing a client can
			 // wait indefinitely.
			 RepeatConn();
			 client = new Socket(mainApp.hostip, mainApp.port);
			 client.setTcpNoDelay(true);
			 client.setKeepAlive(true);
		} catch (Exception e) {
		}

	}

	public void initdata(String username) {
		BasicBSONObject object = new BasicBSONObject();
		object.append("opt", 1);
		object.append("user_name", username);
		object.append("path", mainApp.path);
		object.append("channel", mainApp.CHANELID);
		object.append("spec", mainApp.REMWORDSPEC);
		object.append("ver", mainApp.CURVERSION);
		object.append("type", "android");
		if(mainApp.PhoneImei!=null){
			object.append("imei", this.mainApp.PhoneImei);
		}
		sendMsg(BSON.encode(object));
	}

	public synchronized BasicBSONObject sendMsg(byte[] out) {
		BasicBSONObject object =null; 
		if(out!=null){
			    seadmsg = out;
			    OutputMessage(out);
			    object = ReadMessage();
		}
		return object;
	}

	public synchronized void OutputMessage(byte[] out) {
		try {
			if(client==null||(!client.isConnected())){
				initSocket();
			}
			if (!client.isOutputShutdown()) {
				OutputStream os = client.getOutputStream();
				os.write("BSON".getBytes());
				os.write(out);
				os.flush();
			}
		} catch (Exception e) {
			// The request was not sent. The socket is closed but kept, so the next ReadMessage fails
			// (and re-sends seadmsg, if any, on a new connection) instead of waiting on a new
			// connection for a reply that never comes.
			try {
				client.close();
			} catch (Exception ce) {
				client = null;
			}
		}
	}

	public synchronized BasicBSONObject ReadMessage(){
		BasicBSONObject st = null;
		try {
			if(client==null||(!client.isConnected())){
				initSocket();
			}
			if (!client.isInputShutdown()) {
				InputStream is = client.getInputStream();
				byte[] readbs = new byte[4];
				is.read(readbs);
				// BSON's length field counts its own 4 bytes, so only msglen - 4 bytes follow. The
				// header is written back into the buffer so the decoder gets a complete document.
				int msglen = getLength(readbs);
				if (msglen > 0) {
					ByteArrayOutputStream received = new ByteArrayOutputStream();
					received.write(readbs, 0, 4);
					byte[] chunk = new byte[8192];
					int readnum = 0;
					int size = msglen - 4;
					// Reads at most 8192 bytes at a time and never more than what remains, so
					// bytes of any following message stay in the stream. The loop ends early if
					// the stream ends.
					while (size > 0 && (readnum = is.read(chunk, 0, Math.min(chunk.length, size))) > 0) {
						received.write(chunk, 0, readnum);
						size -= readnum;
					}
					byte[] jsonbyte = received.toByteArray();
					st = (BasicBSONObject) BSON.decode(jsonbyte);
					int ok = st.getInt("ok");
					// On a "Database is not" error, the engine is initialised and the request
					// replayed. This happens at most 3 times per client, and StartNum is never reset.
					// The nested sendMsg runs on the same thread, so the reentrant monitor allows it.
					if (StartNum < 3 && ok == -1&&st.getString("error").startsWith("Database is not")) {
						StartNum++;
						seadmsgbak = seadmsg;
						initdata("ini");
						if (seadmsgbak != null) {
							st = sendMsg(seadmsgbak);
							return st;
						}
					}
				}
			}
		} catch (Exception ee) {
			Log.e("socketcilent", ee.toString());
			try {
				if (client != null) {
					client.close();
					client = null;
				}
			} catch (Exception e) {
			}
			// After a failure, seadmsg is re-sent once on a new connection. Its reply is returned,
			// or an ok = -1 error object when there is none.
			st = null;
			if(initnum<1){
				initnum++;
				st = sendMsg(seadmsg);
				initnum=0;
			}
			if(st == null){
				st = new BasicBSONObject();
				st.append("ok", -1);
			    st.append("error", this.mainApp.getString(R.string.systemerror1));
			}
		}
		// Callers never receive null from here; an absent reply becomes ok = -1.
		if (st == null) {
			st = new BasicBSONObject();
			st.append("ok", -1);
			st.append("error", this.mainApp.getString(R.string.systemerror13));
		}
		return st;
	}
	public boolean closeSocket() {
		boolean issuccess = false;
		try {
			if (client != null) {
				client.close();
				issuccess = client.isClosed();
				client = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return issuccess;
	}
	
	public boolean clientIsNull(){
		boolean isnull = false;
		if(client==null) isnull = true;
		return isnull;
	}
	
	public boolean isconnected(){
		boolean isconnect = false;
		if(client!=null)
			isconnect = client.isConnected();
		return isconnect;
	}
	private int getLength(byte[] res) {
		// Little-endian 32-bit length. For example, bytes 10 00 00 00 give 16.
		int targets = (res[0] & 0xff) | ((res[1] << 8) & 0xff00) | ((res[2] << 24) >>> 8) | (res[3] << 24);
		return targets;
	}
	/**
	 * wait() on this releases the client's monitor while polling every 500 ms. Other threads can
	 * therefore enter the synchronized methods during the wait.
	 */
	private void RepeatConn(){
		boolean isconn = mainApp.BaseCheckConnect();
		if(!isconn){
		  mainApp.CheckConnect(false);
		  while(true){
			  if(isconn)break;
			  synchronized (this) {
			     try {
			    	 this.wait(500);
				  } catch (Exception e) {}
			  }
			  isconn = mainApp.BaseCheckConnect();
		 }
	   }
	}
}

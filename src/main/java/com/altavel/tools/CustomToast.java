package com.altavel.tools;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * Keeps a Toast on screen for about three seconds. show posts a runnable to the main looper, and
 * that runnable shows the toast and reposts itself every 3300 ms. At the same time a background
 * thread sleeps 3000 ms and then calls stopToast, which removes the pending repost and cancels the
 * toast.
 */
public class CustomToast {
	private Context context;
	private Toast toast=null;
	public CustomToast(Context context){
		this.context=context;
		handler = new Handler(this.context.getMainLooper());
		toast=Toast.makeText(this.context,"",Toast.LENGTH_SHORT);
	}
	/**
	 * Only LENGTH_LONG and LENGTH_SHORT create a toast; any other value leaves toast null.
	 */
	public CustomToast(Context context,int duration){
		this.context=context;
		handler = new Handler(this.context.getMainLooper());
	    if(duration==Toast.LENGTH_LONG){
	    	toast=Toast.makeText(this.context,"",Toast.LENGTH_LONG);
		}
		else if(duration==Toast.LENGTH_SHORT){
			toast=Toast.makeText(this.context,"",Toast.LENGTH_SHORT);
		}
		
	}
	
	public void setText(String text){
		toast.setText(text);
	}
	public void show(){
		handler.post(toastThread);
		Thread timeThread = new Thread(){     
			@Override     
			 public void run() {        
				try {             
					Thread.sleep(3000);         
				 } catch (InterruptedException e) {             
					 e.printStackTrace();         
				} 
				stopToast();
			  }                    
			};       
		timeThread.start();  
	}
	
	public void stopToast(){
		handler.removeCallbacks(toastThread);
		toast.cancel();
	}
	
	/**
	 * Field initialisers run before the constructor body, so this null does not overwrite the
	 * handler the constructors assign.
	 */
	private Handler handler=null;
	private Runnable toastThread=new Runnable(){
		@Override
		public void run() {
			toast.show();
			// The repost keeps the toast showing until stopToast removes this callback.
			handler.postDelayed(toastThread, 3300);
		}
	};
}

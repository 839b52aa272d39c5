package com.altavel.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.altavel.common.RemwordApp;
import com.altavel.socket.SocketClient;
import com.altavel.util.BitmapUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bson.BSON;
import org.bson.BasicBSONObject;

/**
 * Loads bitmaps off the UI thread into a map of soft references keyed by id or URL. Results go
 * back through ImageCallBack on the thread that created the loader. When a cached bitmap is still
 * alive, it is posted back at once and also returned. Otherwise a pool task reads the image from a
 * local file or fetches it from the socket service with opt 408. The task caches non-null results,
 * posts the result, and the call returns null. Callers must check get() on the reference, since
 * the bitmap may be cleared or may never have loaded.
 */
public class LoadImageAysnc {

	public interface ImageCallBack {
		public void imageLoaded(String url, SoftReference<Bitmap> imageDrawable);
	}

	/**
	 * With an unbounded LinkedBlockingQueue the pool never grows past its one core thread, so
	 * tasks run one at a time in submission order.
	 */
	private ThreadPoolExecutor executor = null;
	private BlockingQueue<Runnable> queue = null;
	private RemwordApp mApp = null;
	/**
	 * The second constructor lets several loaders share one map, which is why every access locks
	 * on it.
	 */
	public HashMap<String, SoftReference<Bitmap>> cache = null;
	/**
	 * new Handler() binds to the Looper of the constructing thread, so the loader must be created
	 * on a thread that has one, normally the main thread.
	 */
	private Handler handler = new Handler();

	public LoadImageAysnc(RemwordApp mApp) {
		this.mApp = mApp;
		queue = new LinkedBlockingQueue<Runnable>();// 保存任务的缓冲队列
		executor = new ThreadPoolExecutor(1, 5, 180, TimeUnit.SECONDS, queue);
		cache = new HashMap<String, SoftReference<Bitmap>>();
	}

	public LoadImageAysnc(RemwordApp mApp, HashMap<String, SoftReference<Bitmap>> cache) {
		this.mApp = mApp;
		queue = new LinkedBlockingQueue<Runnable>();// 保存任务的缓冲队列
		executor = new ThreadPoolExecutor(1, 5, 180, TimeUnit.SECONDS, queue);
		this.cache = cache;
	}

	public SoftReference<Bitmap> loadImage(final String localurl, final String id, final String url, final String md5, final ImageCallBack imageCallBack) {
		// 从cache里面取数据，有缓存的数据直接填充界面，没有的话往线程池里放
		// The cache is shared with the pool threads (and other loaders), so it is used under its lock.
		SoftReference<Bitmap> softReference;
		synchronized (cache) {
			softReference = cache.get(id);
		}
		if (softReference != null) {
			// A reference whose bitmap was cleared falls through and is loaded again.
			if (softReference.get() != null) {
				handler.post(new Runnable() {
							@Override
							public void run() {
								imageCallBack.imageLoaded(id, softReference);// 引用同一个对象的软引用
							}
						});
				return softReference;
			}
		}
		executor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(150);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// The returned reference is never null, but its bitmap is null when the
						// fetch fails.
						final SoftReference<Bitmap> drawable = getBitmapfromUrl(localurl, url, md5);
						// Failed loads are not cached, so a later call for the same id tries
						// again.
						if (drawable.get() != null)
							synchronized (cache) {
								cache.put(id, drawable);
							}
						handler.post(new Runnable() {
							@Override
							public void run() {
								// 通知activity或其它对象刷新界面，返回的是软引用，使用前要判断对象是否已被回收
								imageCallBack.imageLoaded(id, drawable);
							}
						});
					}
				});

		// null means the result will arrive later through the callback.
		return null;

	}
	
	public SoftReference<Bitmap> loadImage(final String url, final ImageCallBack imageCallBack) {
		// 从cache里面取数据，有缓存的数据直接填充界面，没有的话往线程池里放
		// The cache is shared with the pool threads (and other loaders), so it is used under its lock.
		SoftReference<Bitmap> softReference;
		synchronized (cache) {
			softReference = cache.get(url);
		}
		if (softReference != null) {
			if (softReference.get() != null) {
				handler.post(new Runnable() {
							@Override
							public void run() {
								imageCallBack.imageLoaded( url, softReference);// 引用同一个对象的软引用
							}
						});
				return softReference;
			}
		}
		executor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// This calls the one-argument loadImage, which reads url as a local file
						// path.
						final SoftReference<Bitmap> drawable =loadImage(url);
						// 将加载好的图片缓存起来
						
						if (drawable.get() != null)
							synchronized (cache) {
								cache.put(url, drawable);
							}
						handler.post(new Runnable() {
							@Override
							public void run() {
								// 通知activity或其它对象刷新界面，返回的是软引用，使用前要判断对象是否已被回收
								imageCallBack.imageLoaded(url, drawable);
							}
						});
					}
				});

		return null;

	}
	
	/**
	 * Always reads the file again; it neither checks nor fills the cache.
	 */
	public void loadImageNoCache(final String url,final ImageCallBack imageCallBack) {
		executor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						final SoftReference<Bitmap> drawable =loadImage(url);
						handler.post(new Runnable() {
							@Override
							public void run() {
								// 通知activity或其它对象刷新界面，返回的是软引用，使用前要判断对象是否已被回收
								imageCallBack.imageLoaded(url, drawable);
							}
						});
					}
				});

		return;

	}
	

	/**
	 * url is treated as a file path. A missing file gives a reference holding null instead of a
	 * null reference.
	 */
	public SoftReference<Bitmap> loadImage(String url) {
		File f = new File(url);
		if (f.exists()) {
			Bitmap bm = BitmapUtils.loadLocalBitmap(url);
			SoftReference<Bitmap> softImage = new SoftReference<Bitmap>(bm);
			return softImage;
		} else {
			return new SoftReference<Bitmap>(null);
		}
	}

	public SoftReference<Bitmap> getBitmapfromUrl(String localpath,String url, String md5) {

		BasicBSONObject object = new BasicBSONObject();
		object.append("opt", 408);
		object.append("url", url);
		object.append("md5", md5);
		// Each fetch opens its own connection and closes it after one reply, so pool tasks do not
		// share a SocketClient.
		SocketClient messageClient = new SocketClient(mApp);
		messageClient.OutputMessage(BSON.encode(object));
		BasicBSONObject reply = messageClient.ReadMessage();
		messageClient.closeSocket();
		if (reply == null)	return new SoftReference<Bitmap>(null);

		byte[] data = null;
		// Only a reply with ok equal to 1 yields image bytes; error replies, including
		// SocketClient's own ok -1 objects, give an empty reference.
		if (reply.containsField("ok")) {
			if (reply.getInt("ok") == 1) {
				data = (byte[]) reply.get("data");
			}
		}
		if (data!= null) {
			try {
				// decodeByteArray returns null for bytes it cannot decode, which also ends as a
				// reference holding null.
				Bitmap bd = BitmapFactory.decodeByteArray(data, 0, data.length);
				return new SoftReference<Bitmap>(bd);
			} catch (Exception e) {
				return new SoftReference<Bitmap>(null);
			}
		}else{
			return	new SoftReference<Bitmap>(null);
		}
	}

}

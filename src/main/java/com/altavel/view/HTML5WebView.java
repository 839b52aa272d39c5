package com.altavel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altavel.inter.OnLoadingCompletedListener;
import com.altavel.inter.OnPlayCompletedListener;
import com.altavel.inter.OnWebListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Entry-content browser. Each load started with the six-argument loadUrl reports OnStart and
 * OnEnd once; until OnEnd the view is held in a static set, so one that no window holds still
 * finishes. Sound is played with MediaPlayer.
 * Pages reach the app through the script object "remword": Prev(), Next(), OpenFS(), CloseFs(),
 * AddNotes(), word(dictId, key, isNet) before following a word link, play() for the entry's
 * sound, and entry() giving {url, mp3url, dict_id, book_id, name, mode} as JSON text.
 */
public class HTML5WebView extends WebView {
	private static final HashSet<HTML5WebView> loading = new HashSet<HTML5WebView>();
	public WebView webView = this;
	public boolean isPlay;
	public boolean isGoBack;
	private final Handler ui = new Handler(Looper.getMainLooper());
	private final LinkedList<String> words = new LinkedList<String>();
	private volatile String mp3url = "";
	private volatile String entry = "{}";
	private OnLoadingCompletedListener loadingListener;
	private OnWebListener webListener;
	private OnBrowseInterface browseInterface;
	private OnPlayCompletedListener playListener;
	private MediaPlayer player;

	public interface OnBrowseInterface {
		void Prev();

		void Next();

		void OpenFS();

		void CloseFs();

		void AddNotes();
	}

	public HTML5WebView(Context context) {
		super(context);
		init();
	}

	public HTML5WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (loading.contains(HTML5WebView.this) && loadingListener != null) {
					loadingListener.OnStart();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (loading.remove(HTML5WebView.this)) {
					// History starts at the loaded entry, so Back leaves the entry.
					clearHistory();
					if (loadingListener != null) {
						loadingListener.OnEnd();
					}
				}
			}
		});
		addJavascriptInterface(new Page(), "remword");
	}

	public void loadUrl(String url, String mp3url, String dictId, String bookId, String itemName,
			int mode) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("url", url);
		map.put("mp3url", mp3url);
		map.put("dict_id", dictId);
		map.put("book_id", bookId);
		map.put("name", itemName);
		map.put("mode", mode);
		this.mp3url = mp3url;
		entry = new JSONObject(map).toString();
		words.clear();
		isGoBack = false;
		loading.add(this);
		loadUrl(url);
	}

	/** The word reached through links in the page; "" on the loaded entry itself. */
	public String getName() {
		return words.isEmpty() ? "" : words.getLast();
	}

	@Override
	public void goBack() {
		super.goBack();
		isGoBack = true;
		if (!words.isEmpty()) {
			words.removeLast();
		}
		if (webListener != null) {
			if (words.isEmpty()) {
				webListener.OnRestoreTitle();
			} else {
				webListener.OnGoBackListener(words.getLast());
			}
		}
	}

	public void play(String mp3url) {
		play(mp3url, false);
	}

	/** With autoPlay the play listener is told when the sound ends, if it still wants more. */
	public void play(String mp3url, final boolean autoPlay) {
		playePause();
		isPlay = true;
		player = new MediaPlayer();
		player.setOnPreparedListener(mp -> mp.start());
		player.setOnCompletionListener(mp -> ended(autoPlay));
		player.setOnErrorListener((mp, what, extra) -> {
			ended(autoPlay);
			return true;
		});
		try {
			player.setDataSource(mp3url);
			player.prepareAsync();
		} catch (Exception e) {
			ended(autoPlay);
		}
	}

	private void ended(boolean autoPlay) {
		playePause();
		if (autoPlay && playListener != null && playListener.OnInterrupt()) {
			playListener.OnCompleted();
		}
	}

	/** Stops the sound. */
	public void playePause() {
		if (player != null) {
			player.release();
			player = null;
		}
		isPlay = false;
	}

	/** Asks the page to close its popup, if it has one. */
	public void closePop() {
		evaluateJavascript("if(window.closePop)closePop()", null);
	}

	@Override
	public void destroy() {
		playePause();
		loading.remove(this);
		super.destroy();
	}

	public void setOnLoadingCompletedListener(OnLoadingCompletedListener listener) {
		loadingListener = listener;
	}

	public void setOnWebListener(OnWebListener listener) {
		webListener = listener;
	}

	public void setOnBrowseInterface(OnBrowseInterface listener) {
		browseInterface = listener;
	}

	public void setPlayOnPlayCompletedListener(OnPlayCompletedListener listener) {
		playListener = listener;
	}

	/** Called by the page on its own thread. */
	private class Page {
		@JavascriptInterface
		public void Prev() {
			if (browseInterface != null) browseInterface.Prev();
		}

		@JavascriptInterface
		public void Next() {
			if (browseInterface != null) browseInterface.Next();
		}

		@JavascriptInterface
		public void OpenFS() {
			if (browseInterface != null) browseInterface.OpenFS();
		}

		@JavascriptInterface
		public void CloseFs() {
			if (browseInterface != null) browseInterface.CloseFs();
		}

		@JavascriptInterface
		public void AddNotes() {
			if (browseInterface != null) browseInterface.AddNotes();
		}

		@JavascriptInterface
		public void word(final String dictId, final String key, final boolean isNet) {
			ui.post(() -> {
				words.add(key);
				isGoBack = false;
				if (webListener != null) {
					webListener.OnWordListener(dictId, key, isNet);
				}
			});
		}

		@JavascriptInterface
		public void play() {
			ui.post(() -> HTML5WebView.this.play(mp3url));
		}

		@JavascriptInterface
		public String entry() {
			return entry;
		}
	}
}

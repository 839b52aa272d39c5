/*
 * Drives the iFlytek speech component through static state: it checks that the speech service
 * package is installed, prompts the user to download it, registers the app id and speaks text with
 * one shared SpeechSynthesizer. startIflytekTts registers the id once, builds the synthesizer
 * lazily, waits off the main thread for its init callback, then starts speaking. The two
 * synchronized static methods and the init callback all take the class lock, and
 * onDestroyIflytekTts resets the state so the next speak starts over.
 */
package com.altavel.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.widget.Toast;

import com.iflytek.speech.ISpeechModule;
import com.iflytek.speech.InitListener;
import com.iflytek.speech.SpeechSynthesizer;
import com.iflytek.speech.SpeechUtility;
import com.iflytek.speech.SynthesizerListener;
import com.altavel.dialog.ButtonDialog;

import java.util.List;

import panso.remwordfour.R;

public class IflytekVoiceHelper {

	private static SpeechSynthesizer mTts = null;
	/**
	 * True once the app id has been registered with SpeechUtility.
	 */
	private static boolean TtsIsOk = false;
	/**
	 * True only after an init callback reported code 0.
	 */
	private static boolean TtsIsSpeakOk = false;
	/** Set by onInit whatever its code, so the wait for it ends on a failed init too. */
	private static volatile boolean TtsIsInited = false;
	/**
	 * Cleared when the user cancels the install prompt shown for speaking; from then on
	 * startIflytekTts returns at once without speaking.
	 */
	private static boolean TtsIsCaution = true;

	/**
	 * Speaking events are all ignored.
	 */
	private static SynthesizerListener mTtsListener = new SynthesizerListener.Stub() {
		public void onBufferProgress(int progress) throws RemoteException {

		}

		public void onCompleted(int code) throws RemoteException {

		}

		public void onSpeakBegin() throws RemoteException {

		}

		public void onSpeakPaused() throws RemoteException {

		}

		public void onSpeakProgress(int progress) throws RemoteException {

		}

		public void onSpeakResumed() throws RemoteException {

		}

	};

	/**
	 * Scans every installed package for the exact speech service name.
	 */
	public static boolean checkSpeechServiceInstalled(Activity context) {

		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);

		String packageName = "com.iflytek.speechcloud";
		boolean isInstalled = false;
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			if (packageInfo.packageName.equals(packageName)) {
				isInstalled = true;
				break;
			}
		}

		return isInstalled;
	}

	public static void installIflytek(final Activity context, final int code) {

		// Posted to the UI thread so callers on any thread can show the dialog. Code 1 shows one
		// tip and any other code the second; only a cancel of a code-2 prompt suppresses later
		// code-2 prompts.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ButtonDialog dialog = new ButtonDialog(context);
				dialog.setTitle(context.getString(R.string.dialogtitle));
				if (code == 1) {
					dialog.setContent(context.getString(R.string.installiflytektip));
				} else {
					dialog.setContent(context.getString(R.string.installiflytektip1));
				}
				dialog.setConfirm(context.getString(R.string.confirm), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Confirm opens the component download URL that SpeechUtility supplies.
						String url = SpeechUtility.getUtility(context).getComponentUrl();

						ApkInstaller.openDownloadWeb(context, url);
						dialog.dismiss();
					}
				});
				dialog.setCancel(context.getString(R.string.cancel), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (code == 2) {
							TtsIsCaution = false;
						}
					}
				});
				// 用户拒绝过朗读时的安装提示后不再提示
				if (code == 2 && !TtsIsCaution) {

				} else {
					dialog.show();
				}

			}
		});

	}

	/**
	 * Prompts with code 1 when the service is missing, otherwise registers the app id.
	 */
	public static void startIflytek(Activity context) {
		if (!checkSpeechServiceInstalled(context)) {
			installIflytek(context, 1);
		} else {
			SpeechUtility.getUtility(context).setAppid(context.getString(R.string.voiceapp_id));
		}
	}

	/**
	 * Returns false only when the service is missing; a failed start still returns true after a
	 * failure toast.
	 */
	public synchronized static boolean startIflytekTts(final Activity context, String text) {
		boolean success = true;
		if (!TtsIsCaution) {
			return success;
		}
		if (TtsIsOk == false) {
			if (checkSpeechServiceInstalled(context)) {
				SpeechUtility.getUtility(context).setAppid(context.getString(R.string.voiceapp_id));
				TtsIsOk = true;
			} else {
				installIflytek(context, 2);
				return false;
			}

		}
		if (mTts == null) {

			mTts = new SpeechSynthesizer(context, new InitListener() {
				public void onInit(ISpeechModule module, int code) {
					synchronized (IflytekVoiceHelper.class) {
						if (module != mTts) // destroyed before its init arrived
							return;
						// Voice parameters are set only after a successful init.
						if (code == 0) {
							TtsIsSpeakOk = true;
							mTts.setParameter("voice_name", "xiaoyan");

							mTts.setParameter("engine_type", "local");
							mTts.setParameter("voice_name", "xiaoyan");

							mTts.setParameter("speed", "50");
							mTts.setParameter("pitch", "50");
							mTts.setParameter("params", "tts_audio_path=/sdcard/tts.pcm");
						}
						TtsIsInited = true;
					}
				}
			});

		}
		// 等待合成引擎初始化完成. wait() lets go of the class lock meanwhile, and the UI thread, which
		// the init may be delivered on, does not wait; the wait also ends when the synthesizer is destroyed.
		SpeechSynthesizer tts = mTts;
		// Each pass waits at most 200 ms before checking again.
		while (TtsIsInited == false && mTts == tts && Looper.myLooper() != Looper.getMainLooper()) {
			try {
				IflytekVoiceHelper.class.wait(200);
			} catch (Exception e) {
			}
		}
		// An init that reported an error code, has not arrived yet, or whose synthesizer was
		// destroyed counts as a failed start.
		int code = TtsIsSpeakOk && mTts == tts ? tts.startSpeaking(text, mTtsListener) : -1;
		if (code != 0) {
			// The toast is posted to the UI thread because this method may run on a worker.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "failed", Toast.LENGTH_LONG).show();
				}
			});
		}
		return success;
	}

	public synchronized static void onDestroyIflytekTts() {
		if (mTts != null) {
			// Resetting the flags makes the next startIflytekTts register the app id again and
			// build a new synthesizer.
			TtsIsOk = false;
			TtsIsSpeakOk = false;
			TtsIsInited = false;
			mTts.destory();
			mTts = null;
		}
	}
}

/*
 * Bound service that owns playback: SimpleBinder hands clients the service itself, Play builds an
 * AudioTrack and an HxPlayTimer, and stop tears both down. PlayStatus moves from None to Playing,
 * then to Mute on stop, and Play may start again from Mute. An ongoing notification is shown while
 * playing and cancelled by stop.
 */
package com.aldenex.www.weiqianbi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class HxPlayService extends Service {
	public static final int PlayStatusNone = 0;
	public static final int PlayStatusPlaying = 1;
	public static final int PlayStatusMute = 2;
	private static String TAG = "HxPlayService";
	/**
	 * Starts at None; Play sets Playing only after the timer connects, and stop sets Mute.
	 */
	private int PlayStatus = PlayStatusNone;
	private String mMainPage;
	AudioTrack trackplayer;
	public SimpleBinder sBinder;
	HxPlayTimer tp;
	private int bufsize = 0;
	Context context;
	private static final int HX_NOTIFY_ID = 1;

	/**
	 * Returned by onBind so a bound client can call Play, stop and getPlayStatus directly on this
	 * service instance.
	 */
	public class SimpleBinder extends Binder {
		public HxPlayService getService() {
			return HxPlayService.this;
		}
	}

	/**
	 * Only the first non-null value is kept, and only that call returns true; a null argument
	 * leaves the field unset, so a later call can still set it.
	 */
	public boolean setMainPage(String mainPage) {
		boolean ret = false;
		if (mMainPage == null) {
			ret = true;
			mMainPage = mainPage;
		}

		return ret;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "Service onCreate");
		sBinder = new SimpleBinder();
		context = this.getApplicationContext();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "Serice onBind");
		Log.v(TAG, "get connection");
		return sBinder;
	}

	public int getPlayStatus() {
		return PlayStatus;
	}

	public void Play() {
		if (PlayStatus == PlayStatusNone || PlayStatus == PlayStatusMute) {
			// The minimum stereo 16-bit buffer for 48000 Hz sizes the track. AudioTools.init must
			// run before HxPlayTimer is built, because the timer's arrays and period are read from
			// AudioTools.
			bufsize = AudioTrack.getMinBufferSize(AudioTools.AudioHzShort,
					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);
			AudioTools.init(bufsize);
			Log.v(TAG, "bufsize:" + bufsize);
			trackplayer = new AudioTrack(AudioManager.STREAM_MUSIC,
					AudioTools.AudioHzShort, AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, bufsize,
					AudioTrack.MODE_STREAM);
			trackplayer.play();
			tp = new HxPlayTimer(trackplayer);
			tp.play();
			// A refused link plays nothing: muted, so a later Play tries again.
			if (!tp.onConnection) {
				stop();
				return;
			}
			PlayStatus = PlayStatusPlaying;

			CreateInform();
		} else {
			if (PlayStatus != PlayStatusPlaying)
				Log.v(TAG, "Unsupported PlayStatus:" + PlayStatus);
		}
	}

	public void stop() {
		PlayStatus = PlayStatusMute;
		if (tp != null) {
			tp.stop();
			tp = null;
		}
		if (trackplayer != null) {
			// The track is stopped and released; Play builds a new one.
			trackplayer.stop();
			trackplayer.release();
			trackplayer = null;
		}
		// Runs on every call, so the notification is cleared even when nothing was started.
		NotificationManager ns = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		ns.cancel(HX_NOTIFY_ID);
	}

	@Override
	public void onDestroy() {
		// stop sets Mute and frees the timer and the track before the service goes away.
		stop();
		NotificationManager ns = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		ns.cancel(HX_NOTIFY_ID);
	}

	public void CreateInform() {
		Log.v(TAG, "NotificationManager Add");
		NotificationManager mNotificationManager;
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this);

		// Ongoing and not auto-cancelled, the notification stays until stop cancels HX_NOTIFY_ID;
		// tapping it opens MainActivity.
		mBuilder.setContentTitle("示例藏品聊天室语音竞买")
				.setContentText("触摸可以控制停止语音播放")
				.setContentIntent(getDefalutIntent(0))
				.setTicker("示例藏品聊天室语音竞买").setWhen(System.currentTimeMillis())
				.setPriority(Notification.PRIORITY_DEFAULT).setAutoCancel(false)
				.setOngoing(true).setSmallIcon(R.drawable.ic_launcher);
		Notification notify = mBuilder.build();
		mNotificationManager.notify(HX_NOTIFY_ID, notify);
	}

	public PendingIntent getDefalutIntent(int flags) {
		// Request code 1 with the caller's flags; CreateInform passes 0.
		return PendingIntent.getActivity(this, 1,
				new Intent(context, MainActivity.class), flags);
	}
}

/*
 * Plays the native voice link on a java.util.Timer. The constructor connects with the values from
 * HxPlayConfig and records the outcome in onConnection. play schedules a tick every AudioTools
 * period, and each tick pulls one block into the AudioTrack. stop cancels the timer and closes the
 * link under the same lock the ticks hold.
 */
package com.aldenex.www.weiqianbi;

import android.media.AudioTrack;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class HxPlayTimer {
	private static String TAG = "HxPlayTimer";
	private Timer mTimer;
	private MyTimerTask mTimerTask;
	AudioTrack trackplayer;
	public HxTeamSpeakJni ts;
	/**
	 * Both arrays take their length from AudioTools when the object is built, so AudioTools.init
	 * must run first; silence stays all zeros.
	 */
	short data[] = new short[AudioTools.getDataSize()];
	short silence[] = new short[AudioTools.getDataSize()];
	boolean onConnection = false;
	int bufsize;

	public HxPlayTimer(AudioTrack mtrackplayer) {
		trackplayer = mtrackplayer;
		ts = new HxTeamSpeakJni();
		bufsize = AudioTools.getDataSize();
		HxPlayConfig cfg=HxPlayConfig.getConfig();
		int result = ts.linkServer(cfg.getHxVoiceServer(),
				cfg.getHxVoicePort(), cfg.getHxVoicePass());
		Log.v(TAG, "linkServer" + result);
		// onConnection records the result; play schedules nothing without it, and HxPlayService
		// reads it to give up early.
		if (result == TeamSpeakReturn.TS_LINK_SERVER_OK) {
			onConnection = true;
			Log.v(TAG, "Connectioned OK");
		} else {
			String error = ts.getError(0);
			Log.v(TAG, "Connection Error: " + error);
			onConnection = false;
		}
	}

	public void play() {
		if (onConnection) {
			mTimerTask = new MyTimerTask();
			mTimer = new Timer();
			// First tick at once, then one every getTimer ms, which is 500 after init.
			mTimer.schedule(mTimerTask, 0, AudioTools.getTimer());

			Log.v(TAG, "Start Playing");
		} else {
			Log.v(TAG, "Service Connect Failed");
		}
	}

	public synchronized void stop() {
		if (mTimer != null)
			mTimer.cancel();
		// ts is nulled after closing, so stop cannot close it twice; the lock waits out a running tick.
		if (ts != null) {
			ts.closeServer();
			ts = null;
		}
	}

	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			synchronized (HxPlayTimer.this) {
				// A tick that waited for stop finds the link closed and does nothing.
				if (ts == null)
					return;
				// playBack fills data with up to bufsize shorts; a data result plays it, a no-data
				// result plays silence, and any other result writes nothing.
				int result = ts.playBack(data, bufsize);
				if (result == TeamSpeakReturn.TS_PLAY_DATA_OK) {
					trackplayer.write(data, 0, bufsize);
				} else if (result == TeamSpeakReturn.TS_PLAY_DATA_NO) {
					trackplayer.write(silence, 0, bufsize);
				}
			}
		}
	}
}

/*
 * Reads voice blocks from the native link about every 20 ms, plays each one at once on the
 * AudioTrack and also copies it into the shared HxPlayData ring.
 */
package com.aldenex.www.weiqianbi;

import android.media.AudioTrack;
import android.util.Log;

import java.util.Date;

public class HxPlayThread implements Runnable {
	static private int TS_LINK_SERVER_OK = 0;
	static private int TS_PLAY_DATA_OK = 1;
	private static String TAG = "HxPlayThread";
	volatile boolean onRun = true;
	boolean connected = false;
	AudioTrack trackplayer;
	public HxTeamSpeakJni ts;
	private HxPlayData mData;
	int bufsize;

	public HxPlayThread(AudioTrack mtrackplayer, HxPlayData data) {
		trackplayer = mtrackplayer;
		mData = data;
		ts = new HxTeamSpeakJni();
		int result = ts.linkServer("203.0.113.20", 8080, "secret");
		Log.v(TAG, "linkServer" + result);
		if (result == TS_LINK_SERVER_OK) {
			connected = true;
			int users = ts.getNumberOnline();
			Log.v(TAG, "users:" + users);
		}
	}

	public void stop() {
		onRun = false;
	}

	@Override
	public void run() {
		int result;
		Log.v(TAG, "Thread run");
		// Twice the block size, though playBack is only asked for one block.
		short[] b = new short[mData.getBlockSize() * 2];
		while (onRun && connected) {
			long start = new Date().getTime();
			if (b != null) {
				result = ts.playBack(b, mData.getBlockSize());
				// Only result 1 counts as data; any other result writes nothing to the track or
				// the ring.
				if (result == TS_PLAY_DATA_OK) {
					trackplayer.write(b, 0, mData.getBlockSize());
					// setTSFinished drops the block when the ring is full.
					mData.setTSFinished(b);
					Log.v(TAG, "read finished");
				}
			}
			try {
				Thread.sleep(20);
			} catch (Exception e) {
			}
		}
		// Reached when stop clears onRun, or at once when the link was never made.
		ts.closeServer();
		Log.v(TAG, "thread close");
	}

}

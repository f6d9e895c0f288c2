/*
 * Drains HxPlayData into an AudioTrack on its own thread: each pass copies the oldest filled block
 * from the ring to the track and marks it read, looping until stop clears the flag, then stops and
 * releases the track.
 */
package com.aldenex.www.weiqianbi;

import android.media.AudioTrack;
import android.util.Log;

public class HxPlayASThread implements Runnable {
	private static String TAG = "HxPlayASThread";
	volatile boolean run = true;
	AudioTrack trackplayer;
	HxPlayData mData;

	public HxPlayASThread(AudioTrack mtrackplayer, HxPlayData data) {
		trackplayer = mtrackplayer;
		mData = data;
	}

	public void stop() {
		run = false;
	}

	@Override
	public void run() {
		while (run) {
			int pos = mData.getReadPosition();
			// -1 means the ring is empty, so nothing is written and the loop checks again at once.
			if (pos >= 0) {
				trackplayer.write(mData.getData(), pos
						* mData.getBlockSize(), mData.getBlockSize());
				mData.setASFinished();
			}			
			Log.v(TAG, "write finished");
		}
		trackplayer.stop();
		trackplayer.release();
	}

}

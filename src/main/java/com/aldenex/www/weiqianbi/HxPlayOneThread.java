/*
 * Streams voice data from the native link straight to an AudioTrack on its own thread, pacing
 * reads to the AudioTools period. The constructor connects and sets connected on success. run then
 * loops while both onRun and connected hold, playing each returned block, or silence when the link
 * reports no data, and sleeping the rest of the period. After stop clears onRun, run closes the
 * output file and the link and stops the track.
 */
package com.aldenex.www.weiqianbi;

import android.media.AudioTrack;
import android.os.Environment;
import android.util.Log;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.Date;

public class HxPlayOneThread implements Runnable {
	static private int TS_LINK_SERVER_OK = 0;
	static private int TS_PLAY_DATA_OK = 1;
	static private int TS_PLAY_DATA_NODATA = -1;
	private static String TAG = "HxPlayOneThread";
	volatile boolean onRun = true;
	boolean connected = false;
	AudioTrack trackplayer;
	public HxTeamSpeakJni ts;
	private int bufsize;

	public HxPlayOneThread(AudioTrack mtrackplayer, int mbufsize) {
		trackplayer = mtrackplayer;
		// A fifth of the given buffer size, used only to size the byte buffer for the file copy.
		bufsize = mbufsize / 5;
		ts = new HxTeamSpeakJni();
		int result = ts.linkServer("203.0.113.10", 9982, "secret");
		Log.v(TAG, "linkServer" + result);
		// Only result 0 sets connected; otherwise run's loop never starts and the thread goes
		// straight to cleanup.
		if (result == TS_LINK_SERVER_OK) {
			connected = true;
			int users = ts.getNumberOnline();
			Log.v(TAG, "users:" + users);
		}
	}

	@Override
	public void run() {
		// Both switches are fixed locals: file copying is off and direct playback is on.
		boolean writefile=false;
		boolean playRightNow=true;
		String filepath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/ts.wav";
		try {

			// The file is created even when nothing is written, and a failure to open it ends run
			// before any playback.
			FileOutputStream f = new FileOutputStream(filepath);
			FileChannel fileOutputStream = f.getChannel();
			int i=0;
			short[] b = new short[AudioTools.getDataSize()];
			short[] silence=new short[AudioTools.getDataSize()];
			Log.v(TAG, "xxx:" + onRun + ":" + connected);
			while (onRun && connected) {
				// playBack fills b with up to getDataSize shorts, and its result picks the branch:
				// 1 plays b, -1 plays the all-zero silence array, and any other value writes
				// nothing this period.
				int result = ts.playBack(b, AudioTools.getDataSize());
				long start = new Date().getTime();
				if (result == TS_PLAY_DATA_OK) {
					if(writefile)
					{
						ByteBuffer myByteBuffer = ByteBuffer.allocate(bufsize*2);
						ShortBuffer myShortBuffer = myByteBuffer.asShortBuffer();
						myShortBuffer.put(b);
						fileOutputStream.write(myByteBuffer);
						Log.v(TAG,"write file"+bufsize*2);
					}
					if(playRightNow)
					{
						trackplayer.write(b, 0, AudioTools.getDataSize());
					}					
				}
				else if (result == TS_PLAY_DATA_NODATA) {
					trackplayer.write(silence, 0, AudioTools.getDataSize());
				} else
				{
					Log.v(TAG, "No Data,Skip:" + result);
				}
				try {
					long decTime = new Date().getTime() - start;
					Log.v(TAG, "Call DATA:" + decTime);
					// Sleep the rest of the 500 ms period, none when the call took all of it.
					if (decTime < AudioTools.getTimer())
						Thread.sleep(AudioTools.getTimer() - decTime);
				} catch (Exception e) {
				}
				i++;
			}
			// Reached only when the loop ends normally; an exception thrown inside the loop jumps
			// past closing the file, the link and the track.
			fileOutputStream.close();
			ts.closeServer();
			trackplayer.stop();
		} catch (Exception e) {
			Log.v(TAG, "thread", e);
		}
		Log.v(TAG, "thread finished1:" + filepath);
	}

	/**
	 * Only clears the flag; the loop exits after its current pass and sleep, and cleanup then runs
	 * on the player thread.
	 */
	public void stop() {
		onRun = false;
	}

}

/*
 * Plays a file as raw PCM on its own thread: it skips a given number of leading bytes, copies the
 * rest in chunks to the AudioTrack, then stops and releases the track.
 */
package com.aldenex.www.weiqianbi;

import android.media.AudioTrack;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class HxPlayWaveFile implements Runnable {

	private static String TAG = "HxPlayWaveFile";
	private int mbufsize;
	private String mFileName;
	private int mSkipFileHead;	
	private AudioTrack mAudioTrack;

	public HxPlayWaveFile(String fileName,int skipHead,AudioTrack trackplayer,int bufsize) {
		mFileName = fileName;
		mSkipFileHead=skipHead;
		mAudioTrack=trackplayer;	
		mbufsize=bufsize;
	}

	@Override
	public void run() {
		File f = new File(mFileName);
		// Reads half the given size in bytes per pass, so a bufsize of 8192 gives 4096-byte reads.
		int bufferSize=mbufsize/2;
		if (f.exists()) {
			byte[] s = new byte[bufferSize];
			try {				
				FileInputStream fin = new FileInputStream(mFileName);
				DataInputStream dis = new DataInputStream(fin);
				int i = 0;				
				// The first skipHead bytes are discarded; skipBytes may skip fewer when the file
				// is shorter.
				dis.skipBytes(mSkipFileHead);
				// read returns -1 at end of file; each chunk, possibly shorter than the buffer, is
				// written with its real length.
				while ((i = dis.read(s, 0, bufferSize)) > -1) {
					mAudioTrack.write(s, 0, i);
				}
				dis.close();
				fin.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Log.v(TAG, "Can't Found File" + mFileName);
		}
		// The track is stopped and released whether or not the file was found, so it cannot be
		// used again after run.
		mAudioTrack.stop();
		mAudioTrack.release();
		Log.v(TAG, "Play Finished");
	}

}

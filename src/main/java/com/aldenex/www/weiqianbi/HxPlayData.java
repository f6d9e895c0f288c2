package com.aldenex.www.weiqianbi;

import android.util.Log;

public class HxPlayData {
	private static String TAG = "HxPlayData";
	private static int CACHE_FRAME_SIZE = 10;
	short[] music;
	short[] cache;
	int postionTS;// 下一个数据帧索引
	int postionAS;// 将要读取帧索引
	private boolean fullData = false;// 是否全满
	private int mbufsize;
	private int cachesize;

	/**
	 * Each slot is a fifth of the given size, ten slots in the ring; for bufsize 1000 that is 200
	 * shorts per slot, 2000 in total.
	 */
	public HxPlayData(int bufsize) {
		mbufsize = bufsize / 5;
		cachesize = CACHE_FRAME_SIZE * bufsize;
		music = new short[CACHE_FRAME_SIZE * mbufsize];
		cache = new short[mbufsize];
		Log.v(TAG, "array:" + CACHE_FRAME_SIZE + ":" + mbufsize);
	}

	public short[] getData() {
		return music;
	}

	public int getBlockSize() {
		return mbufsize;
	}

	private synchronized int getWritePosition() {
		if (postionTS == postionAS) {
			if (fullData)
				return -1;
			else
				return postionTS;
		} else {
			return postionTS;
		}
	}

	/**
	 * Equal indices mean full when fullData is set, otherwise empty, which returns -1.
	 */
	public synchronized int getReadPosition() {
		if (postionTS == postionAS) {
			if (fullData)
				return postionAS;
			else
				return -1;
		} else {
			return postionAS;
		}
	}

	public short[] getTSAvalible() {
		int pos = getWritePosition();
		Log.v(TAG, "starti write:" + pos);
		if (pos == -1)
			return null;
		else
			return cache;
	}

	/**
	 * data must hold at least mbufsize shorts; a full ring keeps its unread blocks and drops this
	 * one.
	 */
	public synchronized void setTSFinished(short[] data) {
		if (fullData)
			return;
		for (int i = 0; i < mbufsize; i++) {
			music[postionTS * mbufsize + i] = data[i];
		}

		postionTS++;
		// The index wraps first, so reaching the reader at any slot marks the ring full.
		if (postionTS >= CACHE_FRAME_SIZE)
			postionTS = 0;
		if (postionTS == postionAS)
			fullData = true;
	}

	/**
	 * Any read clears the full flag, since at least one slot is free again.
	 */
	public synchronized void setASFinished() {
		postionAS++;
		fullData = false;
		if (postionAS >= CACHE_FRAME_SIZE) {
			postionAS = 0;
		}
	}
}

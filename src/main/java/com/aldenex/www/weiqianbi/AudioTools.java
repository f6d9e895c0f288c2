/*
 * Holds static playback sizing shared by the players: init sets the samples per read and the
 * period between reads, and the getters return them, both zero until init runs.
 */
package com.aldenex.www.weiqianbi;

import android.util.Log;

public class AudioTools {
	private static final String TAG = "AudioTools";
	public static final int AudioHzShort=48000;
	private static int DataSizeShort;
	private static int DataTimeMS;
	public static final int CallTimesPerSecond=2;//每秒提取多少次数据
	private static int bufsizebyte;
	
	public static void init(final int mbufSizeByte)
	{
		bufsizebyte=mbufSizeByte;
		DataSizeShort=AudioHzShort;
		// 1000 / 2 gives 500 ms between reads.
		DataTimeMS=1000/CallTimesPerSecond;
		// The read size is AudioHzShort plus 100: 48000 + 100 = 48100 shorts.
		DataSizeShort+=100;
		Log.v(TAG,"DataPerTimes:"+DataSizeShort+"\t PlayLong:"+DataTimeMS);
	}
	
	public static int getDataSize()
	{
		return DataSizeShort;
	}
	
	public static int getTimer()
	{
		return DataTimeMS;
	}
}

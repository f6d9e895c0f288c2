/*
 * Integer codes for a server link result and for audio play-data checks.
 */
package com.aldenex.www.weiqianbi;

public class TeamSpeakReturn {
    public final static int TS_LINK_SERVER_OK = 0;

    /**
     * 音频检测没有。
     */
    public final static int	TS_PLAY_DATA_NO = -1;
    public final static int TS_PLAY_DATA_OK = 1;
}

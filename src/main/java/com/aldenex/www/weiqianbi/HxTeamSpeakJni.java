/*
 * Native bridge to the voice link: the static block loads the JNI library the first time the class
 * is used, and each method is implemented there.
 */
package com.aldenex.www.weiqianbi;

public class HxTeamSpeakJni {
	static {
		System.loadLibrary("com_aldenex_www_weiqianbi_HxTeamSpeakJni");
	}
	
	public native String getError(int errnum);
	public native int linkServer(String hostname,int port,String pass);
	public native int closeServer();
	public native int playBack(short[]data,int len);
	public native int getNumberOnline();
	public native int volMute(int isMute);
}

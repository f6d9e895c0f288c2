package com.aldenex.www.weiqianbi;

/**
 * The voice room that HxPlayTimer links to: address, port and password.
 */
public class HxPlayConfig {
	/**
	 * One shared instance whose getters always return fixed values, so tests and the app agree.
	 */
	private static final HxPlayConfig config = new HxPlayConfig();

	public static HxPlayConfig getConfig() {
		return config;
	}

	public String getHxVoiceServer() {
		return "voice.shop-site.example";
	}

	public int getHxVoicePort() {
		return 9987;
	}

	public String getHxVoicePass() {
		return "secret";
	}
}

/*
 * Stands in for the Android device: the app's start under Robolectric, run by stubs/start.
 * It starts the voice server's stand-in at HxPlayConfig's port with stubs/voice.wav, binds
 * HxPlayService as Android binds it, launches the launcher activity from its launcher intent
 * (the property hx.url as "SourceUrl"), hands the HTML of the page file hx.page to
 * local_obj.showSource as the page's script does, prints the app's log and writes
 * target/screenshot.png, while the voice plays when it does; then the voice stops.
 */
package com.aldenex.www.weiqianbi.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.aldenex.www.weiqianbi.HxPlayConfig;
import com.aldenex.www.weiqianbi.HxPlayService;
import com.aldenex.www.weiqianbi.MainActivity;
import com.aldenex.www.weiqianbi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HxDeviceHost {

	/** Creates HxPlayService and hands its binder to whoever binds it, as Android does. */
	public static HxPlayService bindService() {
		Application app = RuntimeEnvironment.getApplication();
		// Android creates the service on the first bind and passes the binding intent to onBind.
		// Here it is built up front and onBind gets null.
		HxPlayService service = Robolectric.buildService(HxPlayService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, HxPlayService.class), service.onBind(null));
		return service;
	}

	/** Launches the manifest's launcher activity as the launcher does, url as "SourceUrl". */
	public static ActivityController<MainActivity> launch(String url) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (url != null)
			intent.putExtra("SourceUrl", url);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/**
	 * Calls the page bridge "local_obj" as the page's script does, on the bridge's own thread, then
	 * lets the main thread run what the call handed it.
	 */
	public static void callPage(MainActivity activity, String method, String argument) throws Exception {
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		Object bridge = shadowOf(webView).getJavascriptInterface("local_obj");
		// Android lets the page call only @JavascriptInterface methods. This calls any public
		// method by name.
		Method call = bridge.getClass().getMethod(method, String.class);
		call.setAccessible(true);
		FutureTask<Object> bridgeCall = new FutureTask<>(() -> call.invoke(bridge, argument));
		new Thread(bridgeCall, "JavaBridge").start();
		bridgeCall.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		String url = System.getProperty("hx.url", ""), page = System.getProperty("hx.page", "");
		HxPlayConfig config = HxPlayConfig.getConfig();
		try (HxVoiceServer server = new HxVoiceServer(config.getHxVoicePort(), config.getHxVoicePass(),
				new File("stubs/voice.wav"))) {
			HxPlayService service = bindService();
			MainActivity activity = launch(url.isEmpty() ? null : url).get();
			if (!page.isEmpty())
				callPage(activity, "showSource", new String(Files.readAllBytes(Paths.get(page)), StandardCharsets.UTF_8));
			boolean playing = service.getPlayStatus() == HxPlayService.PlayStatusPlaying;
			if (playing)
				Thread.sleep(3000);
			shadowOf(Looper.getMainLooper()).idle();
			View screen = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: target/screenshot.png");
			if (playing)
				activity.findViewById(R.id.btnClose).performClick();
		}
	}
}

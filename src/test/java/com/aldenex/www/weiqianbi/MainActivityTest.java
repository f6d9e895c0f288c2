/*
 * Drives MainActivity under Robolectric through HxDeviceHost. Each test launches it from its
 * launcher intent, with HxPlayService bound and a local HxVoiceServer opened first.
 * MainActivity.MainPage and blMainFinish are static and pass state between the top page and the
 * pages it opens, so setUp clears them. The tests cover the WebView client's rules for redirects
 * and links, the title bar clicks, results handed back between stacked pages, the page bridge's
 * appGo and showSource calls, the play indicator, and the analytics tracker. Closing results are
 * read through returned, which folds the result code and the "return" extra into one number.
 */
package com.aldenex.www.weiqianbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aldenex.www.weiqianbi.stubs.HxDeviceHost;
import com.aldenex.www.weiqianbi.stubs.HxVoiceServer;
import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String TOP = "http://www.shop-site.example/top.jsp";
    static final String ITEM = "http://www.shop-site.example/item.jsp";
    HxPlayService service;
    HxVoiceServer server;

    @Before
    public void setUp() throws Exception {
        // Static fields outlive an activity, so a value left by an earlier test would make a fresh
        // launch look like an opened page.
        MainActivity.MainPage = null;
        MainActivity.blMainFinish = false;
        // The service's binder is registered for binding, so the activity's bindService connects
        // to this instance.
        service = HxDeviceHost.bindService();
        HxPlayConfig cfg = HxPlayConfig.getConfig();
        // The server is listening before any activity starts, so a showSource call can link at
        // once.
        server = new HxVoiceServer(cfg.getHxVoicePort(), cfg.getHxVoicePass(), new File("stubs/voice.wav"));
    }

    @After
    public void tearDown() throws Exception {
        service.onDestroy();
        server.close();
    }

    /** The page that the top page opened: MainPage is set and the intent carries its url. */
    MainActivity openPage() {
        MainActivity.MainPage = TOP;
        // The url goes in as "SourceUrl", and the page loads it instead of the start url.
        return HxDeviceHost.launch(ITEM).get();
    }

    /** How the activity finished: null without a result, else resultCode * 100 + "return" (-101 for -1, -1). */
    static Integer returned(Activity a) {
        ShadowActivity s = shadowOf(a);
        assertTrue(a.isFinishing());
        // For example, RESULT_OK (-1) with "return" -2 gives -1 * 100 - 2 = -102.
        return s.getResultIntent() == null ? null : s.getResultCode() * 100 + s.getResultIntent().getIntExtra("return", 0);
    }

    @Test
    public void openShowsTopPageKeepsScreenOnAndBindsService() {
        // A launch without a url loads WebStartUrl, hides the back text and the play indicator,
        // keeps the screen on and binds the service once.
        MainActivity a = HxDeviceHost.launch(null).get();
        assertEquals(MainActivity.WebStartUrl, shadowOf(a.mWebView).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, a.mTextViewBack.getVisibility());
        assertEquals(a.getString(R.string.title_center_main), a.mTextViewMain.getText().toString());
        assertEquals(View.INVISIBLE, a.mButtonPlay.getVisibility());
        assertEquals(View.VISIBLE, a.mButtonStart.getVisibility());
        assertEquals(View.VISIBLE, a.mButtonClose.getVisibility());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

        MainActivity page = openPage();
        assertEquals(ITEM, shadowOf(page.mWebView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.mTextViewBack.getVisibility());
        assertEquals(page.getString(R.string.title_left_back), page.mTextViewBack.getText().toString());
        assertEquals(page.getString(R.string.title_center_first), page.mTextViewMain.getText().toString());
    }

    @Test
    public void linkBeforePageFinishedLoadsInPlace() {
        MainActivity a = HxDeviceHost.launch(null).get();
        WebViewClient client = shadowOf(a.mWebView).getWebViewClient();
        WebView fresh = new WebView(a); // has shown no page yet: the first redirect sets the top
        // The client returns true and loads the url in the view it was given; a redirect on a view
        // with no page yet records that url as MainPage.
        assertTrue(client.shouldOverrideUrlLoading(fresh, TOP));
        assertEquals(TOP, shadowOf(fresh).getLastLoadedUrl());
        assertEquals(TOP, MainActivity.MainPage);

        assertTrue(client.shouldOverrideUrlLoading(a.mWebView, ITEM)); // 302 on the shown page
        assertEquals(ITEM, shadowOf(a.mWebView).getLastLoadedUrl());
        // A later redirect loads in place and leaves MainPage, the activity and the back stack
        // unchanged.
        assertEquals(TOP, MainActivity.MainPage);
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void linkAfterPageFinishedOpensPageOrClosesToTop() {
        MainActivity a = HxDeviceHost.launch(null).get();
        WebViewClient client = shadowOf(a.mWebView).getWebViewClient();
        // After onPageFinished, a link no longer loads in place and opens a new page instead.
        client.onPageFinished(a.mWebView, MainActivity.WebStartUrl);
        assertTrue(client.shouldOverrideUrlLoading(a.mWebView, ITEM));
        // The new page is MainActivity, started for result with request code 0 and the link as
        // "SourceUrl", and blMainFinish is set while the top stays open.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(ITEM, started.intent.getStringExtra("SourceUrl"));
        assertEquals(0, started.requestCode);
        assertTrue(MainActivity.blMainFinish);
        assertFalse(a.isFinishing());

        // On an opened page, a link to WebStartUrl or to "/index.html" closes that page with
        // RESULT_OK and "return" -1, folded to -101.
        for (String top : new String[] {MainActivity.WebStartUrl, "/index.html"}) {
            MainActivity page = openPage();
            client = shadowOf(page.mWebView).getWebViewClient();
            client.onPageFinished(page.mWebView, ITEM);
            client.shouldOverrideUrlLoading(page.mWebView, top);
            assertEquals(Integer.valueOf(-101), returned(page));
        }
    }

    @Test
    public void titleBarBackClosesAndTitleReloadsTopOrCloses() {
        MainActivity a = HxDeviceHost.launch(null).get();
        // The redirect on a fresh view sets MainPage, so this activity counts as the top page.
        shadowOf(a.mWebView).getWebViewClient().shouldOverrideUrlLoading(new WebView(a), TOP);
        // On the top page a title click reloads, while on an opened page it closes with -101.
        a.mTextViewMain.performClick();
        assertEquals(1, shadowOf(a.mWebView).getReloadInvocations());
        assertFalse(a.isFinishing());

        MainActivity page = openPage();
        page.mTextViewMain.performClick();
        assertEquals(Integer.valueOf(-101), returned(page));

        page = openPage();
        // The back text closes the page with no result.
        page.mTextViewBack.performClick();
        assertNull(returned(page));
    }

    /** Follows a link on the finished page: the page that it opens for a result. */
    static Intent openFrom(MainActivity a) {
        WebViewClient client = shadowOf(a.mWebView).getWebViewClient();
        // Marking the current url finished makes the next link open a page for result and not load
        // in place.
        client.onPageFinished(a.mWebView, a.mWebView.getUrl());
        client.shouldOverrideUrlLoading(a.mWebView, ITEM);
        // The intent that is returned is the one receiveResult needs in order to find the request.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void returningPageReloadsOrPassesOn() {
        MainActivity a = HxDeviceHost.launch(null).get();
        shadowOf(a.mWebView).getWebViewClient().shouldOverrideUrlLoading(new WebView(a), TOP);
        Intent back = new Intent().putExtra("return", -1);
        // On the top page a result with "return" -1 or -2 reloads, and the page stays open.
        shadowOf(a).receiveResult(openFrom(a), -1, back);
        assertEquals(1, shadowOf(a.mWebView).getReloadInvocations());
        shadowOf(a).receiveResult(openFrom(a), -1, new Intent().putExtra("return", -2));
        assertEquals(2, shadowOf(a.mWebView).getReloadInvocations());
        assertFalse(a.isFinishing());

        MainActivity page = openPage();
        // An opened page passes the result on: it closes with -101 and does not reload.
        shadowOf(page).receiveResult(openFrom(page), -1, back);
        assertEquals(Integer.valueOf(-101), returned(page));
        assertEquals(0, shadowOf(page.mWebView).getReloadInvocations());
    }

    @Test
    public void pageBridgeAppGoCodes() throws Exception {
        MainActivity a = HxDeviceHost.launch(null).get();
        // On the top page LOGINED and OTHER change nothing, and RELOAD reloads.
        HxDeviceHost.callPage(a, "appGo", "LOGINED"); // the top page stays
        HxDeviceHost.callPage(a, "appGo", "OTHER");
        assertFalse(a.isFinishing());
        HxDeviceHost.callPage(a, "appGo", "RELOAD");
        assertEquals(1, shadowOf(a.mWebView).getReloadInvocations());

        // On an opened page LOGINED closes with -101, BACKANDRELOAD closes with -102, and OTHER
        // closes with no result.
        String[] codes = {"LOGINED", "BACKANDRELOAD", "OTHER"};
        Integer[] results = {-101, -102, null};
        for (int i = 0; i < codes.length; i++) {
            MainActivity page = openPage();
            HxDeviceHost.callPage(page, "appGo", codes[i]);
            assertEquals(codes[i], results[i], returned(page));
        }
    }

    @Test
    public void pageBridgeShowSourcePlaysOnlyWithMarker() throws Exception {
        MainActivity a = HxDeviceHost.launch(null).get();
        // Page source without the checkauctiononline marker leaves the status at None.
        HxDeviceHost.callPage(a, "showSource", "<head><title>拍卖</title></head>");
        assertEquals(HxPlayService.PlayStatusNone, service.getPlayStatus());
        HxDeviceHost.callPage(a, "showSource", "<head></head><body><!--checkauctiononline--></body>");
        assertEquals(HxPlayService.PlayStatusPlaying, service.getPlayStatus());
        // The marker also starts HxPlayService as a started service, not only a bound one.
        assertEquals(HxPlayService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void showSourceWithRefusedLinkShowsMuted() throws Exception {
        server.close();
        // The replaced server refuses the configured password, so linking fails.
        server = new HxVoiceServer(HxPlayConfig.getConfig().getHxVoicePort(), "other", TestAudio.WAV);
        MainActivity a = HxDeviceHost.launch(null).get();
        HxDeviceHost.callPage(a, "showSource", "<!--checkauctiononline-->");
        assertEquals(HxPlayService.PlayStatusMute, service.getPlayStatus());
        assertEquals(View.VISIBLE, a.mButtonPlay.getVisibility());
        // A refused link still shows the indicator, with the music_no drawable.
        assertEquals(R.drawable.music_no, shadowOf(a.mButtonPlay.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void showSourceBeforeServiceBoundPlaysOnceBound() throws Exception {
        // create without setup leaves the service connection queued on the main looper.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
        // on the main thread, ahead of the service connection that binding queued
        ((MainActivity.InJavaScriptLocalObj) shadowOf(a.mWebView).getJavascriptInterface("local_obj"))
                .showSource("<!--checkauctiononline-->");
        // The call made before binding does not play yet; idling delivers the connection, and then
        // the call takes effect.
        assertEquals(HxPlayService.PlayStatusNone, service.getPlayStatus());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(HxPlayService.PlayStatusPlaying, service.getPlayStatus());
    }

    @Test
    public void playIndicatorFollowsStatus() {
        MainActivity a = HxDeviceHost.launch(null).get();
        assertEquals(View.INVISIBLE, a.mButtonPlay.getVisibility());
        a.mButtonStart.performClick();
        // The status change reaches the indicator through the main looper, so it is idled before
        // checking.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.mButtonPlay.getVisibility());
        assertEquals(R.drawable.animation, shadowOf(a.mButtonPlay.getDrawable()).getCreatedFromResId());
        assertTrue(((AnimationDrawable) a.mButtonPlay.getDrawable()).isRunning());

        // The close button mutes, and the indicator switches to music_no.
        a.mButtonClose.performClick();
        assertEquals(HxPlayService.PlayStatusMute, service.getPlayStatus());
        assertEquals(R.drawable.music_no, shadowOf(a.mButtonPlay.getDrawable()).getCreatedFromResId());

        // While the indicator shows, each click toggles between playing and muted.
        a.mButtonPlay.performClick();
        assertEquals(HxPlayService.PlayStatusPlaying, service.getPlayStatus());
        a.mButtonPlay.performClick();
        assertEquals(HxPlayService.PlayStatusMute, service.getPlayStatus());
    }

    @Test
    public void screenNameGoesToTrackerFromGlobalTracker() {
        MainActivity a = HxDeviceHost.launch(null).get();
        // mTracker is private and is read by reflection; its screen name is the activity's class
        // name, and its tracking id comes from the global tracker.
        Tracker tracker = ReflectionHelpers.getField(a, "mTracker");
        assertEquals(MainActivity.class.getName(), tracker.get("&cd"));
        assertEquals("UA-00000000-1", tracker.get("&tid"));
    }
}

/*
 * Shows web pages in a WebView spread over a stack of instances of this activity, and drives a
 * bound audio play service from page content and from buttons. A link followed after the first
 * page has finished loading opens a new instance for that URL through startActivityForResult.
 * Start-page links instead end the instance with a "return" extra. An extra of -1 unwinds the
 * stack to the top page and reloads it, and -2 reloads only the parent. The static MainPage and
 * blMainFinish are shared by all instances and remember which URL is the top page. When a loaded
 * page carries a marker comment, its script calls showSource to start playback, and the play
 * button mirrors the service's status.
 */
package com.aldenex.www.weiqianbi;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
     WebView mWebView ;
     Button mButtonStart;
     Button mButtonClose ;
     ImageButton mButtonPlay ;
     /**
      * Null until onServiceConnected runs and again after an unexpected disconnect, so the button
      * and status methods check it first.
      */
     private HxPlayService mBoundService;

     private Tracker mTracker;

    /**
     * URL last loaded in place in this instance's WebView; it is compared with MainPage to decide
     * whether this instance shows the top page.
     */
    private String curPage = null;
    private Timer mTimer;
    private PlayTimerTask mTimerTask;
    private AnimationDrawable animationDrawable;

    /**
     * Set as soon as the bind call is made, so onDestroy unbinds once and then clears it.
     */
    private boolean isBind;
    /**
     * Holds a play request from the page that arrived before the service connected;
     * onServiceConnected acts on it and ActivePlayShow clears it.
     */
    private boolean blNeedShowPlay = false;

    public static String WebStartUrl = "http://www.shop-site.example/app.jsp";
    private static String TAG = "MainActivity";
    /**
     * URL of the top page, shared by every instance in the process; null until setTop or
     * checkTop(String) fills it.
     */
    public static String MainPage = null;
    /**
     * Once true, setTop no longer overwrites MainPage; it is set each time a child instance is
     * launched.
     */
    public static boolean blMainFinish = false;

    TextView mTextViewBack;

    TextView mTextViewMain;


    /**
     * True only while no top page has been recorded, whichever instance asks.
     */
    public static boolean checkTop(){
        return MainPage==null;
    }


    public static void setTopFinish(){
        blMainFinish = true;
    }

    /**
     * Returns true only when curPage equals the recorded top page. If none is recorded yet, it
     * records curPage and still returns false. Example: with MainPage null, checkTop("a") stores
     * "a" and returns false; a later checkTop("a") returns true and checkTop("b") returns false.
     */
    public static boolean checkTop(String curPage){
        if(MainPage==null){
            Log.v(TAG,"checkTop null:"+MainPage+"#"+curPage);
            MainPage = curPage;
            return false;
        }else if(MainPage.equals(curPage)){
            Log.v(TAG, "checkTop Main");
            return true;
        }else{
            Log.v(TAG,"checkTop:"+MainPage+"#"+curPage);
            return false;
        }
    }

    /**
     * Has no effect after setTopFinish, so the top page can be replaced only until the first child
     * instance is opened.
     */
    public static void setTop(String top){
        if(!blMainFinish)
        MainPage = top;

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON , WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        mWebView = (WebView) findViewById(R.id.webView);
        mButtonStart = (Button) findViewById(R.id.btnStart);
        mButtonClose = (Button) findViewById(R.id.btnClose);
        mButtonPlay = (ImageButton) findViewById(R.id.imgButtonPlay);

        mTextViewBack = (TextView) findViewById(R.id.txtBack);
        mTextViewMain = (TextView) findViewById(R.id.textViewMain);

        // mBoundService stays null until the connection callback arrives, so every handler below
        // has to cope with its absence.
        Intent intent = new Intent(this, HxPlayService.class);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
        isBind = true;

        mButtonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // Passes true so that a muted player is resumed as well as a stopped one started.
                 ActivePlayShow(true);
            }
        });


        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG,"Click Close Button");

                if (mBoundService == null) {
                    Log.v(TAG, "Can't Play.");
                } else {
                    mBoundService.stop();
                }
                UpdatePlayStatusShow();

                if (mBoundService != null) {
                    Log.v(TAG,"stoped:"+mBoundService.getPlayStatus());
                }

            }
        });

        /***
         * 播放
         */
        mButtonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBoundService == null) {
                    Log.v(TAG, "Can't Play.");
                    return;
                }
                // Toggles the player: muted resumes playing and playing stops; PlayStatusNone
                // leaves things as they are.
                if (mBoundService.getPlayStatus() == HxPlayService.PlayStatusMute) {
                    ActivePlayShow(true);
                } else if (mBoundService.getPlayStatus() == HxPlayService.PlayStatusPlaying) {
                    mBoundService.stop();
                }
                UpdatePlayStatusShow();
            }
        });

        WebSettings webSettings = mWebView.getSettings();
        // Together with overview mode, this scales the page to fit the screen width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);//支持js
        mWebView.setWebChromeClient(new WebChromeClient());
        // Page scripts reach InJavaScriptLocalObj as window.local_obj; onPageFinished uses it to
        // send the page HTML back to showSource.
        mWebView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");//遍历所有的html内容
        // A child instance gets its page in the SourceUrl extra; without one, the instance loads
        // WebStartUrl.
        String url = getIntent().getStringExtra("SourceUrl");

        if(url==null){
            mWebView.loadUrl(WebStartUrl);
        }else{
            mWebView.loadUrl(url);
        }



        mWebView.setWebViewClient(new WebViewClient() {
            // False until the first page finishes loading, so redirects during the initial load
            // stay in this WebView and later navigations go through new instances.
            private boolean Finished = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.v(TAG, "hitType:" + view.getOriginalUrl() + "//" + view.getUrl());
                // With no original URL yet, the navigation is loaded here and, unless setTopFinish
                // has run, recorded as the top page.
                if (view.getOriginalUrl() == null) {
                    MainActivity.setTop(url);
                    view.loadUrl(url);
                    curPage = url;
                } else if (Finished) {
                    // Records url as the top page only if none is known; the result is not used.
                    MainActivity.checkTop(url);
                    Log.v(TAG, "hitType Finished:" + view.getOriginalUrl() + "//" + view.getUrl());
                    if (MainActivity.WebStartUrl.equals(url) || "/index.html".equals(Uri.parse(url).getPath())) {
                        Log.v(TAG, "Top:" + url);
                        Intent intent = new Intent();
                        intent.putExtra("return", -1);
                        setResult(RESULT_OK,intent);
                        MainActivity.this.finish();
                    } else {
                        Log.v(TAG, url);
                        // Any other link opens a new instance with request code 0, which
                        // onActivityResult checks for. setTopFinish then freezes MainPage.
                        Intent i = new Intent(MainActivity.this, MainActivity.class);
                        i.putExtra("SourceUrl", url);
                        startActivityForResult(i, 0);
                        MainActivity.setTopFinish();
                    }
                } else {
                    // Navigations before the first page finishes, such as server redirects, load
                    // in place.
                    Log.v(TAG, "code 302 open current page");
                    view.loadUrl(url);
                    curPage = url;
                }
                // Returning true tells the WebView that this code has handled every navigation
                // itself.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted");
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                //结束后获取网页内容
                Log.d(TAG, "onPageFinished "  + url);

                // Sends the inner HTML of the html element, wrapped in head tags, to showSource.
                // This runs on every finished load, reloads included.
                view.loadUrl("javascript:window.local_obj.showSource('<head>'+" +
                        "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                Finished = true;
                super.onPageFinished(view, url);
            }


        });

        // If no top page is recorded when the instance is created, the back label is hidden and
        // the main title shown; otherwise the back text and first-level title are shown.
        if(this.checkTop()){
            mTextViewBack.setVisibility(View.INVISIBLE);
            mTextViewMain.setText(R.string.title_center_main);
        }else{
            mTextViewBack.setText(R.string.title_left_back);
            mTextViewMain.setText(R.string.title_center_first);
        }

        //google analytics 分析
        mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        sendScreenImageName();

    }


    /**
     * The back label finishes with no result, which the parent reads as 0. The title label reloads
     * when curPage is the top page; otherwise it ends with -1 so the stack unwinds to the top
     * page.
     */
    public void iconClickListener(View v) {

        if(v.getId() == R.id.txtBack){//back
            this.finish();
        }else if(v.getId() == R.id.textViewMain){//刷新
            if(this.checkTop(curPage)){

                mWebView.reload();

            }else{
                Intent intent = new Intent();
                intent.putExtra("return", -1);
                setResult(RESULT_OK,intent);
                this.finish();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A service also started through startService in ActivePlayShow can keep running after
        // this unbind.
        if(isBind){
            Log.v(TAG,"unbound");
            unbindService(mConnection);
            isBind = false;
        }

    }

    /**
     * A -1 from a child either reloads this page, if it is the top page, or passes -1 up and
     * finishes, so a chain of instances unwinds one level at a time. A -2 only reloads this page.
     * Missing data or another request code gives 0, which changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int ret = 0;
        if(requestCode==0){
            if(data!=null)
                ret = data.getIntExtra("return", 0);
        }
        if (ret == -1) {
            if(this.checkTop(curPage)){
                mWebView.reload();
            }else{
                //传递下去
                Intent intent = new Intent();
                intent.putExtra("return", -1);
                setResult(RESULT_OK,intent);
                this.finish();

            }
        }else if(ret == -2){//-2 为强制重新刷新的页面
            mWebView.reload();
        }
        // A child may have changed the shared service's status, so the play button is refreshed on
        // every return.
        UpdatePlayStatusShow();
    }

    /**
     * startNow decides whether a muted player is resumed. Buttons pass true; page-driven calls
     * pass false, so a player the user has muted stays muted. From PlayStatusNone the service is
     * started as well as bound before Play is called.
     */
    private void ActivePlayShow(boolean startNow) {
        if (mBoundService == null) {
            Log.v(TAG,"Can't Play.");
        } else {
            int cur = mBoundService.getPlayStatus();

            if(cur==HxPlayService.PlayStatusNone){
                Intent mIntent = new Intent(MainActivity.this, HxPlayService.class);
                startService(mIntent);
                mBoundService.Play();
                Log.v(TAG,"startService HxPlaying");
            }else if(cur==HxPlayService.PlayStatusMute && startNow){
                mBoundService.Play();
            }else{
                Log.v(TAG,"startService HxPlayinging skip :"+cur);
            }
        }

        // The pending request is cleared even when the service was not bound and nothing played.
        blNeedShowPlay = false;
        UpdatePlayStatusShow();
    }

    /**
     * Maps the service status to the play button. None hides it, Mute shows the muted icon, and
     * Playing posts code 10 so the handler shows and starts the animation. Any other status leaves
     * the button untouched.
     */
    private void UpdatePlayStatusShow(){
        if (mBoundService == null) {
            Log.v(TAG, "Can't Play.");
            return;
        }
        int cur = mBoundService.getPlayStatus();
        if (cur == HxPlayService.PlayStatusNone) {
            mButtonPlay.setVisibility(View.INVISIBLE);
        } else if (cur == HxPlayService.PlayStatusMute) {
            mButtonPlay.setVisibility(View.VISIBLE);
            mButtonPlay.setImageResource(R.drawable.music_no);
        } else if (cur == HxPlayService.PlayStatusPlaying) {
            Message message = new Message();
            message.what = 10;
            doActionHandler.sendMessage(message);
        }
    }
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.v(TAG,"service connected");
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            HxPlayService.SimpleBinder sBinder = (HxPlayService.SimpleBinder) service;
            mBoundService = sBinder.getService();
            // A play request that the page made before the connection existed is carried out now,
            // without resuming a muted player.
            if (blNeedShowPlay) {
                ActivePlayShow(false);
            }else{
                UpdatePlayStatusShow();
            }
            Log.v(TAG, "mBoundService.getPlayStatus curent:" + mBoundService.getPlayStatus());

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mBoundService = null;

        }
    };

    /**
     * Counts every message doActionHandler handles, whatever its code; the count is shown on the
     * start button for code 1.
     */
    private int Playi = 0;
    /**
     * Runs on a Timer thread, so it posts code 1 to the handler instead of changing views itself.
     */
    class PlayTimerTask extends  TimerTask{
        int i = 0;
        @Override
        public void run() {
            i++;
            Message message = new Message();
            message.what = 1;
            doActionHandler.sendMessage(message);
        }
    }

    /**
     * Created along with the activity on the main thread, so its messages are handled where views
     * can be changed.
     */
    private Handler doActionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Playi = Playi + 1;
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    mButtonStart.setText("Start :" + Playi);
                    break;
                case 10:
                    mButtonPlay.setVisibility(View.VISIBLE);
                    mButtonPlay.setImageResource(R.drawable.animation);
                    // This cast holds only because the drawable set just above is an animation
                    // list.
                    animationDrawable = (AnimationDrawable) mButtonPlay.getDrawable();
                    animationDrawable.start();
                default:
                    break;
            }
        }

    } ;

    /**
     * 通过addJavascriptInterface()将Java对象映射到JS对象
     */
    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            Log.d(TAG, "HTML len:" + html.length());
            // Only pages containing the checkauctiononline marker comment trigger playback.
            if (html == null || !html.contains("<!--checkauctiononline-->")) {
                return;
            }
            Log.v(TAG, "WEB call play");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Before the service connects, the request is kept in blNeedShowPlay for
                    // onServiceConnected.
                    if (mBoundService == null) {
                        blNeedShowPlay = true;
                    } else {
                        ActivePlayShow(false);
                    }
                }
            });
        }
        @JavascriptInterface
        public void appGo(String code){
            if("LOGINED".equals(code)){
                if(!MainActivity.checkTop()){
                    Intent intent = new Intent();
                    intent.putExtra("return", -1);
                    setResult(RESULT_OK,intent);
                    MainActivity.this.finish();
                }
            }else if("RELOAD".equals(code)){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.reload();
                    }
                });
            }else if("BACKANDRELOAD".equals(code)){
                if(!MainActivity.checkTop()){
                    Intent intent = new Intent();
                    intent.putExtra("return", -2);
                    setResult(RESULT_OK,intent);
                    MainActivity.this.finish();
                }
            }else{
                if(!MainActivity.checkTop()){
                    MainActivity.this.finish();
                }
            }
            Log.v(TAG, "web call appGo");
        }

    }

    /**
     * Reports a screen view under the full class name, so every instance reports the same screen.
     */
    private void sendScreenImageName() {
        String name = this.getClass().getName();
        Log.i(TAG, "Setting screen name: " + name);
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}

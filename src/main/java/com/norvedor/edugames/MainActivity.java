/*
 * Hosts the textbook and game pages in a WebView and surrounds them with native menus, a loader,
 * audio hooks and print and clipboard actions. onCreate builds the WebView by reflection and
 * configures it through invokeMethod. It wires the page and chrome clients and the JavaScript
 * bridge, loads the index HTML, and then starts a one-second timer that reads the page's view
 * index, positions the WebView and hides the native bars on index pages. Native buttons talk to
 * the page through runJavascript (a javascript: URL passed to loadUrl) or
 * runJavascriptWithCallback (evaluateJavascript). The static flags firstStart, hasWindowFocus and
 * suppressFocusLoss carry state between onWindowFocusChanged, onStop and onStart.
 */
package com.norvedor.edugames;

import app.books.BookController;
import app.books.BookDownloadTask;
import app.books.ZipExtractTask;
import app.menu.adapters.DictionaryAdapter;
import app.menu.adapters.PrintPdfAdapter;
import app.menu.adapters.DictionaryWordAdapter;
import app.webbridge.ChromeClient;
import app.webbridge.FullscreenFlagRunnable;
import app.webbridge.JsInterface;
import app.webbridge.PageClient;
import app.webbridge.ScrollXAnimatorListener;
import app.webbridge.ScrollYAnimatorListener;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.Settings;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvedor.Aaa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the single WebView and all native chrome around it; any code that touches the WebView must
 * run on the UI thread, which is why the timer and audio callbacks post their work with
 * runOnUiThread.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity {
  /**
   * Design size of the game area in pixels, an aspect ratio of about 1.779; onCreate compares the
   * real screen against it to compute viewOffset.
   */
  public static final float GAME_W = 1366.f, GAME_H = 768.f;

  public static final String TAG = MainActivity.class.getName();
  /**
   * Written on every focus change and read by onStop, which pauses audio only when the window no
   * longer has focus.
   */
  public static boolean hasWindowFocus = false;
  /**
   * One-shot switch: when set, the next focus loss is reported as still focused, and the flag
   * clears itself.
   */
  public static boolean suppressFocusLoss = false;

  public static final boolean DEBUG_VERSION = false;

  public static final int REQUEST_PERMISSION_CODE = 101;

  /**
   * Static, so it keeps its value across activity instances in the same process; onStart runs its
   * one-time work only while it is true, and onStop sets it back to true after a focus loss.
   */
  public static boolean firstStart = true;
  /**
   * Last non-null view index reported by a default.htm page; it starts empty, so the first real
   * index always differs from it.
   */
  public String savedViewIndex = "";

  {
    new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setTitle("PUSH-повідомлення Title="+intent.getExtras().getString("Title"));
        alertDialog.setMessage(intent.getExtras().getString("Message Notification Body"));
        alertDialog.show();
      }
    };
  }

  /**
   * Sends the first range of the current selection to a page function; evaluateJavascript returns
   * the result as JSON, so callers strip the first and last characters, which are the quotes of a
   * JSON string.
   */
  public String selectionScript = "javascript:window.get_text_from_range(window.getSelection().getRangeAt(0))";
  //---------------
  public View topBar, leftBar;
  /**
   * Letterbox margin in pixels: a positive value is a horizontal margin applied as X, and a
   * negative value is a vertical margin whose negation is applied as Y.
   */
  public float viewOffset;
  /**
   * Typed as ViewGroup because the WebView is created by reflection; its WebView methods are
   * reached through invokeMethod or a cast.
   */
  public ViewGroup webView;

  public JSONObject dataJson;
  /**
   * Read by populateDictionary, which expects a "letters" array whose entries carry a "t" label
   * and a "words" array.
   */
  public JSONObject dictionaryJson;
  public AudioPlayers audioPlayers;
  /**
   * Index page HTML kept in memory so that loadIndexPage can reload it without reading the asset
   * again.
   */
  public String pageHtml;
  public String pkDir;

  /**
   * Created and started only when the book zip is found in the public Downloads folder at startup.
   */
  public AsyncTask<String, Double, String> unzipTask;
  /**
   * Drives the one-second page sync started in onCreate; it stays null when onCreate returns
   * early, and onDestroy cancels it.
   */
  public Timer timer;
  public TextWatcher searchTextWatcher;

  /**
   * Fed every touch on the WebView, but it only observes: the touch listener returns false, so the
   * WebView still handles the event.
   */
  public GestureDetector gestureDetector;

  /**
   * Display density used to turn dp offsets into pixels; for example, 100 * density is 200 px at
   * density 2.
   */
  public float density;
  public TextView themeTextView;

  public String lastSearchPage;

  /**
   * True when the screen diagonal is at least 6.5 inches.
   */
  public boolean isTablet;

  /**
   * Registry of named MediaPlayers whose completion is forwarded to a page function built from the
   * player's key.
   */
  public class AudioPlayers implements MediaPlayer.OnCompletionListener {
    /**
     * Case-insensitive keys, so "Plus" and "plus" address the same player; onStart and onStop look
     * up "plus" and "task".
     */
    public Map<String, MediaPlayer> players = new TreeMap<String, MediaPlayer>(String.CASE_INSENSITIVE_ORDER);
    public String lastKey = null;
    public MainActivity activity = null;
    public AudioPlayers(MainActivity activity) {
      super();
      this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
      // The map is keyed by name, so the finished player is found by an identity scan; the loop
      // stops at the first match.
      for (Map.Entry<String, MediaPlayer> entry : players.entrySet()) {
        if(entry.getValue() == mp) {
          final String key = entry.getKey();
          // The page may only be called on the UI thread, so the script is posted there instead of
          // run from the media callback.
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // The key is inserted into the function name: for key "task" the script calls
              // on_audio_task_ended if the page defines it.
              activity.runJavascript("javascript:if(on_audio_" + key + "_ended) on_audio_" + key + "_ended()");
            }
          });
          break;
        }
      }
    }

  }

  /**
   * Reaches WebSettings through reflection; the timer calls it with false on every tick.
   */
  public static void applySupportZoom(MainActivity mainActivity, boolean supportZoom) {

    Object webSettings = mainActivity.invokeMethod(mainActivity.webView, "getSettings");
    mainActivity.invokeMethod(webSettings, "setSupportZoom", supportZoom);
  }

  /**
   * Checks the menu toggle, slides the left bar in and reopens each side panel whose toggle is
   * still checked; the Boolean is unboxed, so null is not accepted.
   */
  public void showSideMenu(Boolean showGridIcons) {
    ((CompoundButton)findViewById(R.id.btn_menu)).setChecked(true);
    if(showGridIcons) {
      topBar.animate().translationY(0).alpha(1).setDuration(1000).start();
    }
    leftBar.animate().translationX(0).alpha(1).setDuration(1000).start();

    if(((CompoundButton)findViewById(R.id.book_menu_btn_search)).isChecked()) {
      ViewPropertyAnimator animator = findViewById(R.id.side_menu_search).animate();
      // Open panels sit 100 dp from the left edge, beside the left bar; closing moves them to -400
      // dp.
      animator.translationX(100 * density).alpha(1).setDuration(1000).start();
    }
    if(((CompoundButton)findViewById(R.id.book_menu_btn_content)).isChecked()) {
      ViewPropertyAnimator animator = findViewById(R.id.side_menu_content).animate();
      animator.translationX(100 * density).alpha(1).setDuration(1000).start();
    }
    if(((CompoundButton)findViewById(R.id.book_menu_btn_thumbs)).isChecked()) {
      ViewPropertyAnimator animator = findViewById(R.id.side_menu_thumbs).animate();
      animator.translationX(100 * density).alpha(1).setDuration(1000).start();
    }
    if(((CompoundButton)findViewById(R.id.book_menu_btn_dict)).isChecked()) {
      ViewPropertyAnimator animator = findViewById(R.id.side_menu_dict).animate();
      animator.translationX(100 * density).alpha(1).setDuration(1000).start();
    }
    if(((CompoundButton)findViewById(R.id.book_menu_btn_bmarks)).isChecked()) {
      ViewPropertyAnimator animator = findViewById(R.id.side_menu_bmarks).animate();
      animator.translationX(100 * density).alpha(1).setDuration(1000).start();
    }
  }


  /**
   * Five zoomOut steps in a row; each call goes through invokeMethod, so a failure is only logged.
   */
  public void zoomOutWebView() {
    for (int i = 0; i < 5; i++) {
      invokeMethod(webView, "zoomOut");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Get the intent that started this activity
    Intent intent = getIntent();
    Uri data = intent.getData();
    String action = intent.getAction();

    // A catalog deep link only shows a toast; the page that loads afterwards is the same index
    // page either way.
    if (data != null && data.toString().contains("textbooks.example/catalog")) {
      String path = data.getLastPathSegment();
      if(path != null) {
        if(path.equals("catalog")) {
          Toast.makeText(this, "Відкриваю каталог електронних підручників", Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(this, "Відкриваю підручник id=" + path, Toast.LENGTH_LONG).show();
        }
      }
    }


    density = getResources().getDisplayMetrics().density;
    super.onCreate(savedInstanceState);

    setContentView(R.layout.main);

    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy HH:mm");
    String currentDateandTime = sdf.format(new Date(1599935238246L));
    TextView dateTextView= findViewById(R.id.img_loader_data_zbirky);
    dateTextView.setText(getString(R.string.img_loader_version, currentDateandTime));

    //----------------
    final ViewGroup webViewGroup;
    // Building the WebView by reflection turns a missing WebView provider into an exception here.
    // The loader text then shows the error, and onCreate returns early, leaving webView,
    // audioPlayers and timer null.
    try {
      webViewGroup = (ViewGroup)Class.forName("android.webkit.WebView").getConstructor(android.content.Context.class).newInstance(this);
    } catch (Exception e) {
      e.printStackTrace();
      String messText = "" + e;
      // The cause is matched by its text because the provider exception class is not referenced
      // directly.
      if(e.getCause() != null && ("" + e.getCause()).contains("MissingWebViewPackageException")) {
        messText = getString(R.string.mess_webview_missing);
      }
      TextView loaderText= findViewById(R.id.img_loader_text);
      loaderText.setText(messText);
      return;
    }

    pkDir = getFilesDir().getAbsolutePath()+"/pk";
    try {
      String cacheDir = getCacheDir().getAbsolutePath();
      final File cacheFile = new File(cacheDir);
      File cefDir = new File(cacheDir + "/cef_pak");
      if (cefDir.exists()) {
        cacheFile.renameTo(new File(pkDir));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    webViewGroup.setLayoutParams(params);

    final RelativeLayout relLayout = findViewById(R.id.webview_layout);
    // Added at index 0, so it draws first among the layout's children, while elevation 5 lifts it
    // above siblings with lower elevation.
    relLayout.addView(webViewGroup, 0);
    webViewGroup.setElevation(5);

    topBar = findViewById(R.id.topbar);
    leftBar = findViewById(R.id.leftbar);

    // Returning false lets the WebView receive the same touch after the gesture detector has seen
    // it.
    webViewGroup.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent motionEvent) {
        MainActivity.this.gestureDetector.onTouchEvent(motionEvent);
        return false;
      }
    });


    GestureDetector.SimpleOnGestureListener gestureDetectListener = new GestureDetector.SimpleOnGestureListener() {
      public static final String DEBUG_TAG = "Gestures";

      @Override
      public boolean onDoubleTap(MotionEvent event) {
        return true;

      }
    };
    gestureDetector = new GestureDetector(this, gestureDetectListener);

    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
      }
    }, 20000);

    // Assigned before the settings calls and client setup below, which all go through this field.
    webView = webViewGroup;
    Object web_settings = invokeMethod(webViewGroup, "getSettings");
    // Fixes text zoom at 100 percent, so system font scaling does not change the page layout.
    invokeMethod(web_settings,"setTextZoom", 100);
    invokeMethod(web_settings, "setDomStorageEnabled", true);
    invokeMethod(web_settings, "setJavaScriptEnabled", true);
    invokeMethod(web_settings, "setBuiltInZoomControls", true);
    invokeMethod(web_settings, "setSupportZoom", true);
    invokeMethod(web_settings, "setUseWideViewPort", true);
    BookController bookController = new BookController(this);
    audioPlayers = new AudioPlayers(this);
    // One bridge object serves both clients and is also exposed to the page, so native and page
    // callbacks share its state.
    JsInterface jsInterface = new JsInterface(this);
    ((WebView)webView).setWebViewClient(new PageClient(jsInterface, bookController));
    ((WebView)webView).setWebChromeClient(new ChromeClient(jsInterface));

    // The page reaches the bridge through the JavaScript name "media"; renaming it on one side
    // only breaks every page call into native code.
    invokeMethod(webView, "addJavascriptInterface", jsInterface, "media");
    BookDownloadTask.moveCefPakToCache(this);

    try {
      String cacheDir = getCacheDir().getAbsolutePath();
      byte[] indexHtml = Aaa.GetString(5, "1", "1", getFilesDir().getAbsolutePath(), "www/index.html", getAssets(), "ukr", this, null, cacheDir);
      // The returned bytes are decoded with the platform default charset, which is UTF-8 on
      // Android.
      pageHtml = new String(indexHtml);
      // The index page shows no native chrome; the timer hides the same set of views whenever an
      // index or blank page is showing.
      topBar.setVisibility(View.INVISIBLE);
      leftBar.setVisibility(View.INVISIBLE);
      findViewById(R.id.btn_pg_next).setVisibility(View.INVISIBLE);
      findViewById(R.id.btn_pg_prev).setVisibility(View.INVISIBLE);
      findViewById(R.id.webview_topmargin).setVisibility(View.GONE);
      // Clearing history right after the load keeps navigation from going back before the index
      // page.
      loadIndexPage();
      ((WebView)webView).clearHistory();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The screen stays on for as long as this window is showing.
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // enable hardware acceleration for webView, android > 3.0
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    File zipFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + "epidruchnykyukr_books.zip");
    if(zipFile.exists()) {
      Toast.makeText(this, "Unzipping started", Toast.LENGTH_SHORT).show();
      unzipTask = new ZipExtractTask(this);
      // The thread pool executor lets extraction run alongside other AsyncTasks instead of waiting
      // behind them on the serial executor.
      unzipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    // Physical height and width in inches, combined by Pythagoras: 1920x1200 px at 240 dpi gives 8
    // and 5 inches and a diagonal of 9.43, which counts as a tablet.
    float x = dm.heightPixels / dm.ydpi;
    float y = dm.widthPixels / dm.xdpi;
    double screenInches = Math.sqrt(x * x + y * y);
    isTablet = true;
    if(screenInches >= 6.5) {
      Toast.makeText(this, "Планшет діагональ >= 6.5\" ", Toast.LENGTH_SHORT).show();
    } else {
      isTablet = false;
      Toast.makeText(this, "Смартфон діагональ < 6.5\"", Toast.LENGTH_SHORT).show();
    }

    // Offset of the game area inside the real screen, keeping the game aspect ratio.
    Point size = new Point();
    // The real size includes the system bars, which match the immersive full screen set in
    // onWindowFocusChanged.
    getWindowManager().getDefaultDisplay().getRealSize(size);
    float bigSide = Math.max(size.x, size.y);
    float smallSide = Math.min(size.x, size.y);
    float currentProportion = bigSide / smallSide;

    // The smaller scale fits the whole game area. On 2400x1080, scaleH 1.757 and scaleV 1.406 give
    // scale 1.406; the ratio 2.222 is above 1.779, so viewOffset = 1200 - 960.47 = 239.53 (side
    // bars). On 2048x1536, scale 1.499 and ratio 1.333 give -(768 - 575.72) = -192.28 (top and
    // bottom bars).
    float scaleH = bigSide / GAME_W, scaleV = smallSide / GAME_H;
    float scale = scaleH > scaleV ? scaleV : scaleH;
    if(currentProportion> (GAME_W / GAME_H)) {
      viewOffset = bigSide / 2 - scale * GAME_W / 2;
    } else {
      viewOffset = -1 * (smallSide / 2 - scale * GAME_H / 2);
    }


    View btn_vvv = findViewById(R.id.btn_vvv);

    Rect visibleFrame= new Rect();
    getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

    String debugPrmtr = "density=" + dm.density + " dpi=" + dm.densityDpi + " \n widthNav=" + dm.widthPixels + " width=" + size.x
        + " heightNav=" + dm.heightPixels + " height=" + size.y
        + "\n visRect=" + visibleFrame;

    String macAdr;
    try {
      WifiManager manager = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE));
      if (manager == null) {
        macAdr = "Failed: WiFiManager is null";
      }
      else {
        WifiInfo info = manager.getConnectionInfo();
        if (info == null) {
          macAdr = "Failed: WifiInfo is null";
        }
        else {
          macAdr = info.getMacAddress();
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
      macAdr = "Nothing";
    }
    debugPrmtr +="\nMac addres=" + macAdr;


    debugPrmtr +="\nMac2=";
    String macStr = "Nothing";
    try {
      List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface nif : all) {
        if (!nif.getName().equalsIgnoreCase("wlan0")) continue;


        byte[] macBytes = nif.getHardwareAddress();
        if (macBytes == null) {
          macStr = "";
          break;
        }

        StringBuilder res1 = new StringBuilder();
        for (byte b : macBytes) {
          res1.append(Integer.toHexString(b & 0xFF) + ":");
        }

        if (res1.length() > 0) {
          res1.deleteCharAt(res1.length() - 1);
        }
        macStr = res1.toString();
        break;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    debugPrmtr += macStr;

    debugPrmtr +="\nsys serial=";
    String serialNumber = null;
    try {
      Class<?> c = Class.forName("android.os.SystemProperties");
      Method get = c.getMethod("get", String.class);

      serialNumber = (String) (get.invoke(c, "gsm.sn1"));
      if (serialNumber.equals(""))
        serialNumber = (String) (get.invoke(c, "ril.serialnumber"));
      else {
        serialNumber += " gsm";
      }
      if (serialNumber.equals(""))
        serialNumber =  (String) (get.invoke(c, "ro.serialno"));
      else {
        serialNumber += " ro";
      }
      if (serialNumber.equals(""))
        serialNumber =  (String) (get.invoke(c, "sys.serialnumber"));
      else {
        serialNumber += " sys";
      }
      if (serialNumber.equals(""))
        serialNumber =  android.os.Build.SERIAL;
      else {
        serialNumber += " bser";
      }

      // If none of the methods above worked
      if (serialNumber.equals(""))
        serialNumber = null;
    } catch (Exception e) {
        e.printStackTrace();
    }
    debugPrmtr += serialNumber;


    debugPrmtr +="\nAndr ID=" +  Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);



    debugPrmtr +="\n";

    if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)){
      debugPrmtr += "Має телефонію.";
    }
    else {
      debugPrmtr += "Не може дзвонити.";
    }

    String userAgent = (String) invokeMethod(web_settings, "getUserAgentString");

    registerForContextMenu(findViewById(R.id.btn_toggle_bar));

    // Kept in a field so that other code can update the section and topic title without looking
    // the view up again.
    themeTextView = findViewById(R.id.tv_rozdil_tema);




    // Loader stuff.
    Runnable endAction = new Runnable() {
      @Override
      public void run() {
        // Each turn picks a random direction and gives both eyes the same direction and duration,
        // so they stay in step with the main image.
        boolean clockwise = new Random().nextBoolean();
        int dir = clockwise ? 1 : -1;
        ViewPropertyAnimator animate = findViewById(R.id.img_loader_iview).animate();
        // withEndAction(this) chains the next turn, so the loader spins for as long as the
        // activity lives; only the main image carries the chaining action.
        animate.rotationBy(dir * 360).withEndAction(this).setDuration(3000).setInterpolator(new LinearInterpolator()).start();

        findViewById(R.id.img_loader_eye_left).animate().rotationBy(dir * 360).setDuration(3000).setInterpolator(new LinearInterpolator()).start();
        findViewById(R.id.img_loader_eye_right).animate().rotationBy(dir * 360).setDuration(3000).setInterpolator(new LinearInterpolator()).start();
      }
    };
    // The first turn is always +360 degrees; random directions start from the second turn.
    findViewById(R.id.img_loader_iview).animate().withEndAction(endAction).rotationBy(360).setDuration(3000).setInterpolator(new LinearInterpolator()).start();
    findViewById(R.id.img_loader_eye_left).animate().rotationBy(360).setDuration(3000).setInterpolator(new LinearInterpolator()).start();
    findViewById(R.id.img_loader_eye_right).animate().rotationBy(360).setDuration(3000).setInterpolator(new LinearInterpolator()).start();

    // Every second: sync the page state and keep the web view positioned.
    timer = new Timer();
        // Runs immediately and then every 1000 ms on the Timer thread, so all WebView and view
        // work inside is posted to the UI thread.
        timer.schedule(new TimerTask() {
      @Override
      public void run() {
        // Post a Runnable to the UI
        runOnUiThread(new Runnable() {
          @Override
          public void run() {

                // The try/catch makes the script yield nothing when the page lacks the function;
                // evaluateJavascript then returns the text "null", while a numeric 10 arrives as
                // "10".
                runJavascriptWithCallback("try{window.get_view_index();}catch(erre){}", new ValueCallback() {
            @SuppressLint("SourceLockedOrientationActivity")
            @Override
                public void onReceiveValue(Object viewIndexObj) {
              String viewIndex = (String) viewIndexObj;

                  int orient = MainActivity.this.getResources().getConfiguration().orientation;

                  // getUrl is null before the first load, which is why it is replaced by an empty
                  // string below.
                  String url = ((String)invokeMethod(webView, "getUrl"));
                  // Before any page has started there is no address.
                  if (url == null)
                    url = "";

                  // The view index is recorded only on default.htm pages (the contains check also
                  // matches default.html) and never as the text "null".
                  if((url.contains("default.htm") && (viewIndex != null && !viewIndex.equals("null") ))) {
                    if (!MainActivity.this.savedViewIndex.equals(viewIndex))
                      MainActivity.this.savedViewIndex = viewIndex;
                  }

                  // Проверка позиции страницы
                  Point size = new Point();
                  MainActivity.this.getWindowManager().getDefaultDisplay().getRealSize(size);
                  float selfWidth = webViewGroup.getWidth();
                  // Centers against the real screen width: when the WebView spans the full 2400 px
                  // screen, offsetX is 0 and X becomes 239.53; a narrower WebView shifts it back
                  // by half the difference.
                  float offsetX = 0.5f * (size.x - selfWidth);
                  if (MainActivity.this.viewOffset > 0) {
                    MainActivity.this.webView.setX(MainActivity.this.viewOffset - offsetX);
                  } else {
                    MainActivity.this.webView.setY(-MainActivity.this.viewOffset);
                  }
                  // Index and blank pages override the offset applied just above and pin the
                  // WebView to 0,0 within the same tick.
                  if (url.contains("index.html") || url.contains("about:blank")) {
                    webViewGroup.setX(0);
                    webViewGroup.setY(0);

                    MainActivity.this.topBar.setVisibility(View.INVISIBLE);
                    MainActivity.this.leftBar.setVisibility(View.INVISIBLE);
                    findViewById(R.id.btn_pg_next).setVisibility(View.INVISIBLE);
                    findViewById(R.id.btn_pg_prev).setVisibility(View.INVISIBLE);
                    findViewById(R.id.webview_topmargin).setVisibility(View.GONE);
                  }
                  // View index 10 hides the chrome and animates both scroll offsets from their
                  // current values to 0 over 500 ms in parallel; while the index stays 10, this
                  // repeats every second from 0 to 0.
                  if (viewIndex != null && viewIndex.equals("10")) {
                    MainActivity.this.topBar.setVisibility(View.INVISIBLE);
                    MainActivity.this.leftBar.setVisibility(View.INVISIBLE);
                    findViewById(R.id.webview_topmargin).setVisibility(View.GONE);
                    ValueAnimator anim =
                        ValueAnimator.ofInt(MainActivity.this.webView.getScrollY(), 0);
                    anim.setDuration(500);
                    anim.addUpdateListener(new ScrollYAnimatorListener(MainActivity.this));
                    anim.start();
                    ValueAnimator anim2 =
                        ValueAnimator.ofInt(MainActivity.this.webView.getScrollX(), 0);
                    anim2.setDuration(500);
                    anim2.addUpdateListener(new ScrollXAnimatorListener(MainActivity.this));
                    anim2.start();
                  }

                  // Turns zoom support off on every tick, replacing the true value set in
                  // onCreate.
                  applySupportZoom(MainActivity.this, false);

                  // Requested on every tick, so the activity stays in either landscape direction
                  // whatever is requested elsewhere in between.
                  MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                });
              }
        });

      }
    }, 0, 1000);

    // Font init
    File font = new File(getFilesDir().getAbsolutePath() + "/" + "AC Boucle.ttf");
    // The font is written into the files directory once and reused on later launches; the name in
    // the existence check must match the asset path below.
    if (!font.exists()) {
      String cacheDir = getCacheDir().getAbsolutePath();
      byte[] ttfFile = Aaa.GetString(5, "1", "1", getFilesDir().getAbsolutePath(), "www/app/resources/fonts/AC Boucle.ttf", getAssets(), "ukr", this, null, cacheDir);
      try {
        FileOutputStream fos = new FileOutputStream(font.getAbsolutePath());
        fos.write(ttfFile);
        fos.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // A later launch reuses the existing file, so a font file that is empty or cut short stays in
    // place until it is deleted.
    Typeface myTypeface = Typeface.createFromFile(font);
    TextView tv = findViewById(R.id.img_loader_text);
    tv.setTypeface(myTypeface);

  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
  }

  /**
   * Showing resets alpha to 1, because the hide path leaves the view at alpha 0. The hint index is
   * floor(random * length), for example 0.99 * 5 = 4, so the hint array must not be empty.
   */
  public void setLoaderVisible(boolean val) {
    if(val) {
      findViewById(R.id.img_loader).setVisibility(View.VISIBLE);
      findViewById(R.id.img_loader).setAlpha(1);
      String[] arrTips = getResources().getStringArray(R.array.logo_hints);
      int idx = (int) (Math.random() * arrTips.length);
      TextView loaderText= findViewById(R.id.img_loader_text);
      loaderText.setText(arrTips[idx]);
    } else {
      Runnable endAction = new Runnable() {
        @Override
        public void run() {
          findViewById(R.id.img_loader).setVisibility(View.GONE);
        }
      };
      // The fade waits 500 ms and then runs for 500 ms; the view becomes GONE only when the fade
      // ends, so it stays touchable during the fade.
      findViewById(R.id.img_loader).animate().setStartDelay(500).alpha(0).setDuration(500).withEndAction(endAction).start();
    }
  }

  // The back key is consumed here; outside the index page it triggers the page's own exit control.
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Both the down and up events of Back are consumed, so the system never finishes the activity;
    // history is cleared on each event.
    if (KeyEvent.KEYCODE_BACK == event.getKeyCode())
    {
      ((WebView)webView).clearHistory();
      if(event.getAction() == KeyEvent.ACTION_UP) {
        String url = ((String)invokeMethod(webView, "getUrl"));
        // A null URL counts as an inner page, so the exit script still runs.
        if(url == null || (!url.contains("index.html") && !url.contains("about:blank"))) {
          // Clicks the page's return-to-topics control when it exists; otherwise it clicks the
          // element titled as the exit.
          runJavascript("javascript:var tsex = document.querySelector('[data-ng-click=\"go_temi()\"]'); if(tsex) tsex.click();" +
              "else " +
              "    document.querySelector('[title=\"Вихід\"]').click()");
        }
      }
      return true;
    }

    return super.dispatchKeyEvent(event);
  }

  /**
   * Does nothing until dictionaryJson is set, and throws JSONException when "letters" is missing
   * or holds a non-object entry.
   */
  public void populateDictionary() throws JSONException {
    if(dictionaryJson == null) {
      return;
    }
    JSONArray array = dictionaryJson.getJSONArray("letters");
    ArrayList<JSONObject> objects = new ArrayList<JSONObject>();
    for (int i = 0; i < array.length(); i++)
      objects.add(array.getJSONObject(i));
    final DictionaryAdapter adapter = new DictionaryAdapter(this, objects);
    final GridView grid = findViewById(R.id.side_menu_dict_grid);
    grid.setAdapter(adapter);
    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // To show selected letter.
        if (grid.getTag() != null) {
          ((ViewGroup) grid.getTag()).getChildAt(0).setBackgroundColor(0);
        }
        // The grid tag remembers the highlighted cell, so the next click can clear it and only one
        // letter stays white.
        grid.setTag(view);
        ((ViewGroup)view).getChildAt(0).setBackgroundColor(Color.WHITE);
        try {
          JSONObject letter = (JSONObject) parent.getAdapter().getItem(position);
          TextView label = findViewById(R.id.side_menu_dict_letter);
          // Each letter object must carry "t" and "words"; a missing key is caught below and
          // leaves the word list as it was.
          label.setText(letter.getString("t"));
          JSONArray words = letter.getJSONArray("words");
          ArrayList<JSONObject> jsonobjects = new ArrayList<JSONObject>();
          for (int i = 0; i < words.length(); i++)
            jsonobjects.add(words.getJSONObject(i));
          DictionaryWordAdapter wordsAdapter = new DictionaryWordAdapter(MainActivity.this, jsonobjects);
          ListView listView = findViewById(R.id.side_menu_dict_list);
          listView.setAdapter(wordsAdapter);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Existing selection items are set to show their text, and then the text selection menu is
   * appended to the same action mode menu.
   */
  @Override
  public void onActionModeStarted(ActionMode mode) {
    Menu menu = mode.getMenu();
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }
    getMenuInflater().inflate(R.menu.text_selection, menu);
    super.onActionModeStarted(mode);
  }

  @Override
  public void onBackPressed()
  {
    // Back is handled in dispatchKeyEvent; only log here.
    Log.d(TAG,"onBackPressed "+this+ getLocalClassName() );
  }

  /**
   * Context-menu items go to onContextItemSelected; every other item is reported as handled, and
   * Home only reaches onBackPressed, which just logs.
   */
  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {

    switch (featureId) {
      case Window.FEATURE_CONTEXT_MENU:
        return onContextItemSelected(item);
      default:
        break;
    }

    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
    }
    return true;
  }

  public boolean text_panel_copy_click(MenuItem item) {
    if (webView != null) {
      // The JSON quotes are cut off with substring, so an evaluated string "abc" reaches the
      // clipboard as abc.
      runJavascriptWithCallback(selectionScript, new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String text) {
          if(text != null && !text.isEmpty()) {
            String clearText = text.substring(1, text.length()-1);
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text", clearText);
            clipboard.setPrimaryClip(clip);
          }
        }
      });
    }


    return true;
  }

  public boolean text_panel_print_click(MenuItem item) {
    // The selected text, stripped of its JSON quotes, is rendered by PrintPdfAdapter in a job
    // named after the app plus " text".
    runJavascriptWithCallback(selectionScript, new ValueCallback<String>() {
      @Override
      public void onReceiveValue(String text) {
        if(text != null && !text.isEmpty()) {
          String clearText = text.substring(1, text.length() - 1);

          PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
          String jobName = getString(R.string.app_name) + " text";
          // Start a print job, passing in a PrintDocumentAdapter implementation
          // to handle the generation of a print document
          printManager.print(jobName, new PrintPdfAdapter(MainActivity.this, clearText),
              new PrintAttributes.Builder().build());
        }
      }
    });



    return true;
  }

  public boolean text_panel_note_click(MenuItem item) {
    // Sends the selection to the page's note function; no result comes back to native code.
    invokeMethod(webView, "loadUrl", "javascript:window.side_menu_text_note()");

    return true;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case 0:
        break;
      default:
        break;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Picks the overload from the shape of the arguments: a single Integer, Boolean or String maps
   * to int, boolean or String, and three method names get fixed signatures. Later checks override
   * earlier ones. Any other shape leaves method null, and the resulting exception, like every
   * other failure, is logged and makes the call return null.
   */
  public final Object invokeMethod(Object obj, String name, Object... params) {
    Method method;
    Object result = null;
    try {
      if(params.length > 0) {
        method = null;
        if(params.length == 1 && params[0] instanceof Integer) {
          // Autoboxing makes setTextZoom(100) arrive as an Integer, so it is looked up as
          // setTextZoom(int).
          method = obj.getClass().getMethod(name, int.class);
        }
        if(params.length == 1 && params[0] instanceof Boolean) {
          method = obj.getClass().getMethod(name, boolean.class);
        }
        if(params.length == 1 && params[0] instanceof String) {
          method = obj.getClass().getMethod(name, String.class);
        }
        if(params.length == 2 && name.equals("addJavascriptInterface")) {
          method = obj.getClass().getMethod(name, Object.class, String.class);
        }
        if(name.equals("loadDataWithBaseURL")) {
          method = obj.getClass().getMethod(name, String.class, String.class, String.class, String.class, String.class);
        }
        if(name.equals("evaluateJavascript")) {
          method = obj.getClass().getMethod(name, String.class, ValueCallback.class);
        }
      } else {
        method = obj.getClass().getMethod(name);
      }
      method.setAccessible(true);
      result = method.invoke(obj, params);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Runs script as a javascript: URL through loadUrl; no result comes back.
   */
  public void runJavascript(String js) {
    invokeMethod(webView, "loadUrl", js);
  }

  /**
   * evaluateJavascript delivers its JSON-encoded result to the callback on the UI thread.
   */
  public void runJavascriptWithCallback(String js, ValueCallback<String> callback) {
    invokeMethod(webView, "evaluateJavascript", js, callback);
  }

  public void btn_pg_next_click(View v) {
    // The page indicator is shown before the page is told to turn.
    showPageIndicator();
    if(webView != null) {
      invokeMethod(webView, "loadUrl", "javascript:next_btn_click()");
    }

  }
  public void btn_pg_prev_click(View v) {
    showPageIndicator();
    if(webView != null) {
      invokeMethod(webView, "loadUrl", "javascript:prev_btn_click()");
    }
  }

  public void btn_menu_click(View v) {

    // The toggle has already flipped by the time onClick runs, so checked means open.
    if(((CompoundButton)v).isChecked()) {
      showSideMenu(false);
    } else {
      hideSideMenu(false);
    }

  }

  public void btn_topbar_exit_click(View v) {
    // The task only moves to the back; the activity is not destroyed, so the one-second timer
    // keeps running.
    moveTaskToBack(true);
  }

  public void btn_main_catalog_click(View v) {
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://textbooks.example/catalog/"));
    startActivity(browserIntent);
  }


  /**
   * The panel toggles are mutually exclusive. Checking one opens its panel at 100 dp with a faint
   * white highlight and unchecks the others; setChecked does not fire onClick, so this never
   * recurses. Text mode lives in the page, so it is closed through go_side_menu only when it was
   * on.
   */
  public void book_menu_btn_content_click(View v) {

    if(((CompoundButton)v).isChecked()) {
      ViewPropertyAnimator animator = findViewById(R.id.side_menu_content).animate();
      animator.translationX(100 * density).alpha(1).setDuration(1000).start();
      v.setBackgroundColor(Color.argb(25, 255, 255, 255));
      if(((CompoundButton)findViewById(R.id.book_menu_btn_text)).isChecked()) {
        findViewById(R.id.book_menu_btn_text).setBackgroundColor(Color.argb(0, 255, 255, 255));
        ((CompoundButton)findViewById(R.id.book_menu_btn_text)).setChecked(false);
        runJavascript("javascript:window.go_side_menu('none')");
      }
      findViewById(R.id.book_menu_btn_bmarks).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_bmarks)).setChecked(false);
      findViewById(R.id.side_menu_bmarks).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
      findViewById(R.id.book_menu_btn_search).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_search)).setChecked(false);
      findViewById(R.id.side_menu_search).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
      findViewById(R.id.book_menu_btn_thumbs).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_thumbs)).setChecked(false);
      findViewById(R.id.side_menu_thumbs).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
      findViewById(R.id.book_menu_btn_dict).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_dict)).setChecked(false);
      findViewById(R.id.side_menu_dict).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
    } else {
      ViewPropertyAnimator animator = findViewById(R.id.side_menu_content).animate();
      animator.translationX(-400 * density).alpha(0).setDuration(1000).start();
      v.setBackgroundColor(Color.argb(0, 255, 255, 255));
    }

  }
  /**
   * Same exclusive scheme as the content panel, applied to the bookmarks panel.
   */
  public void book_menu_btn_bmarks_click(View v) {

    if(((CompoundButton)v).isChecked()) {
      ViewPropertyAnimator animator = findViewById(R.id.side_menu_bmarks).animate();
      animator.translationX(100 * density).alpha(1).setDuration(1000).start();
      v.setBackgroundColor(Color.argb(25, 255, 255, 255));
      if(((CompoundButton)findViewById(R.id.book_menu_btn_text)).isChecked()) {
        findViewById(R.id.book_menu_btn_text).setBackgroundColor(Color.argb(0, 255, 255, 255));
        ((CompoundButton)findViewById(R.id.book_menu_btn_text)).setChecked(false);
        runJavascript("javascript:window.go_side_menu('none')");
      }
      findViewById(R.id.book_menu_btn_dict).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_dict)).setChecked(false);
      findViewById(R.id.side_menu_dict).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
      findViewById(R.id.book_menu_btn_search).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_search)).setChecked(false);
      findViewById(R.id.side_menu_search).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
      findViewById(R.id.book_menu_btn_content).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_content)).setChecked(false);
      findViewById(R.id.side_menu_content).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
      findViewById(R.id.book_menu_btn_thumbs).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_thumbs)).setChecked(false);
      findViewById(R.id.side_menu_thumbs).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
    } else {
      ViewPropertyAnimator animator = findViewById(R.id.side_menu_bmarks).animate();
      animator.translationX(-400 * density).alpha(0).setDuration(1000).start();
      v.setBackgroundColor(Color.argb(0, 255, 255, 255));
    }
  }

  /**
   * Same exclusive scheme, applied to the search panel; closing it also drops focus from the
   * search field.
   */
  public void book_menu_btn_search_click(View v) {

    if(((CompoundButton)v).isChecked()) {
      ViewPropertyAnimator animator = findViewById(R.id.side_menu_search).animate();
      animator.translationX(100 * density).alpha(1).setDuration(1000).start();
      v.setBackgroundColor(Color.argb(25, 255, 255, 255));
      if(((CompoundButton)findViewById(R.id.book_menu_btn_text)).isChecked()) {
        findViewById(R.id.book_menu_btn_text).setBackgroundColor(Color.argb(0, 255, 255, 255));
        ((CompoundButton)findViewById(R.id.book_menu_btn_text)).setChecked(false);
        runJavascript("javascript:window.go_side_menu('none')");
      }
      findViewById(R.id.book_menu_btn_bmarks).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_bmarks)).setChecked(false);
      findViewById(R.id.side_menu_bmarks).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
      findViewById(R.id.book_menu_btn_content).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_content)).setChecked(false);
      findViewById(R.id.side_menu_content).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
      findViewById(R.id.book_menu_btn_thumbs).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_thumbs)).setChecked(false);
      findViewById(R.id.side_menu_thumbs).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
      findViewById(R.id.book_menu_btn_dict).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_dict)).setChecked(false);
      findViewById(R.id.side_menu_dict).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
    } else {
      ((EditText)findViewById(R.id.side_menu_search_edittext)).clearFocus();
      ViewPropertyAnimator animator = findViewById(R.id.side_menu_search).animate();
      animator.translationX(-400 * density).alpha(0).setDuration(1000).start();
      v.setBackgroundColor(Color.argb(0, 255, 255, 255));
    }
  }

  /**
   * Text mode has no native panel: turning it on or off tells the page through go_side_menu, and
   * turning it on closes every native panel.
   */
  public void book_menu_btn_text_click(View v) {

    if(((CompoundButton)v).isChecked()) {
      runJavascript("javascript:window.go_side_menu('text')");
      v.setBackgroundColor(Color.argb(25, 255, 255, 255));
      findViewById(R.id.book_menu_btn_content).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_content)).setChecked(false);
      findViewById(R.id.side_menu_content).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
      findViewById(R.id.book_menu_btn_bmarks).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_bmarks)).setChecked(false);
      findViewById(R.id.side_menu_bmarks).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
      findViewById(R.id.book_menu_btn_search).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_search)).setChecked(false);
      findViewById(R.id.side_menu_search).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
      findViewById(R.id.book_menu_btn_thumbs).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_thumbs)).setChecked(false);
      findViewById(R.id.side_menu_thumbs).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
      findViewById(R.id.book_menu_btn_dict).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_dict)).setChecked(false);
      findViewById(R.id.side_menu_dict).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
    } else {
      runJavascript("javascript:window.go_side_menu('none')");
      v.setBackgroundColor(Color.argb(0, 255, 255, 255));
    }
  }

  /**
   * Same exclusive scheme, applied to the thumbnails panel.
   */
  public void book_menu_btn_thumbs_click(View v) {

    if(((CompoundButton)v).isChecked()) {
      ViewPropertyAnimator animator = findViewById(R.id.side_menu_thumbs).animate();
      animator.translationX(100 * density).alpha(1).setDuration(1000).start();
      v.setBackgroundColor(Color.argb(25, 255, 255, 255));
      if(((CompoundButton)findViewById(R.id.book_menu_btn_text)).isChecked()) {
        findViewById(R.id.book_menu_btn_text).setBackgroundColor(Color.argb(0, 255, 255, 255));
        ((CompoundButton)findViewById(R.id.book_menu_btn_text)).setChecked(false);
        runJavascript("javascript:window.go_side_menu('none')");
      }
      findViewById(R.id.book_menu_btn_bmarks).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_bmarks)).setChecked(false);
      findViewById(R.id.side_menu_bmarks).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
      findViewById(R.id.book_menu_btn_search).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_search)).setChecked(false);
      findViewById(R.id.side_menu_search).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
      findViewById(R.id.book_menu_btn_content).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_content)).setChecked(false);
      findViewById(R.id.side_menu_content).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
      findViewById(R.id.book_menu_btn_dict).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_dict)).setChecked(false);
      findViewById(R.id.side_menu_dict).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
    } else {
      ViewPropertyAnimator animator = findViewById(R.id.side_menu_thumbs).animate();
      animator.translationX(-400 * density).alpha(0).setDuration(1000).start();
      v.setBackgroundColor(Color.argb(0, 255, 255, 255));
    }
  }
  /**
   * Same exclusive scheme, applied to the dictionary panel.
   */
  public void book_menu_btn_dict_click(View v) {

    if(((CompoundButton)v).isChecked()) {
      ViewPropertyAnimator animator = findViewById(R.id.side_menu_dict).animate();
      animator.translationX(100 * density).alpha(1).setDuration(1000).start();
      v.setBackgroundColor(Color.argb(25, 255, 255, 255));
      if(((CompoundButton)findViewById(R.id.book_menu_btn_text)).isChecked()) {
        findViewById(R.id.book_menu_btn_text).setBackgroundColor(Color.argb(0, 255, 255, 255));
        ((CompoundButton)findViewById(R.id.book_menu_btn_text)).setChecked(false);
        runJavascript("javascript:window.go_side_menu('none')");
      }
      findViewById(R.id.book_menu_btn_bmarks).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_bmarks)).setChecked(false);
      findViewById(R.id.side_menu_bmarks).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
      findViewById(R.id.book_menu_btn_search).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_search)).setChecked(false);
      findViewById(R.id.side_menu_search).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
      findViewById(R.id.book_menu_btn_content).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_content)).setChecked(false);
      findViewById(R.id.side_menu_content).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
      findViewById(R.id.book_menu_btn_thumbs).setBackgroundColor(Color.argb(0, 255, 255, 255));
      ((CompoundButton)findViewById(R.id.book_menu_btn_thumbs)).setChecked(false);
      findViewById(R.id.side_menu_thumbs).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();
    } else {
      ViewPropertyAnimator animator = findViewById(R.id.side_menu_dict).animate();
      animator.translationX(-400 * density).alpha(0).setDuration(1000).start();
      v.setBackgroundColor(Color.argb(0, 255, 255, 255));
    }
  }

  /**
   * The negative button copies the current book's PDF to Downloads as ebook_<bookId>.pdf and opens
   * a viewer; when no PDF exists nothing happens, and any error is only logged. The positive
   * button only closes the dialog.
   */
  public void book_menu_btn_print_click(View v) {

    AlertDialog dialog = new AlertDialog.Builder(this).create();
    dialog.setTitle("Меню друку книги");
    dialog.setMessage("Оберіть будь-ласка:");

    dialog.setButton(AlertDialog.BUTTON_NEGATIVE,"Відкрити книгу (pdf-файл)", new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        try {
          final String path = getFilesDir() + "/books/" + BookController.bookId  + "/materials/storage/book/book.pdf";
          File file = new File(path);
          if(file.exists()) {
            final String outPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "ebook_" + BookController.bookId + ".pdf";
            BookDownloadTask.copyStream(new FileInputStream(path), new FileOutputStream(outPath));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(outPath)), "application/pdf");
            // NO_HISTORY removes the viewer from the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            startActivity(intent);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        dialog.dismiss();
      }
    });

    dialog.setButton(AlertDialog.BUTTON_POSITIVE,"Друкувати показані сторінки", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    dialog.show();

  }

  public void btn_topbar_tobook_click(View v) {

    // The store viewer turns 90 degrees away while the lesson page loads; btn_exit_themes turns it
    // back to 0.
    findViewById(R.id.topbar_store_viewer).animate().rotationX(90).setDuration(1000).start();
    invokeMethod(webView, "loadUrl", "https://learning.example/www/default.html?tut=1329225");
  }
  public void btn_exit_themes(View v) {
    hideSideMenu(false);
    // Navigation happens inside the page, so the timer sees index.html on its next tick and hides
    // the native chrome.
    runJavascript("javascript:location.href = 'index.html'");
    findViewById(R.id.topbar_store_viewer).animate().rotationX(0).setDuration(1000).start();
  }

  public void showPageIndicator() {
    Runnable hideIndicator = new Runnable() {
      @Override
      public void run() {
        Runnable endAction = new Runnable() {
          @Override
          public void run() {
            findViewById(R.id.txt_pg_layout).setVisibility(View.GONE);
          }
        };
        // The indicator stays fully visible for 2 s and then fades for 1 s, about 4 s in total
        // including the fade-in.
        findViewById(R.id.txt_pg_layout).animate().setStartDelay(2000).alpha(0).setDuration(1000).withEndAction(endAction).start();
      }
    };
    findViewById(R.id.txt_pg_layout).setVisibility(View.VISIBLE);
    // The start delay is reset to 0 because the animator keeps the 2000 ms delay set by the
    // previous hide.
    findViewById(R.id.txt_pg_layout).animate().setStartDelay(0).alpha(1).setDuration(1000).withEndAction(hideIndicator).start();
  }

  public void loadIndexPage() {
    ((WebView)webView).clearHistory();
    // The base URL gives the in-memory HTML an origin against which its relative resources
    // resolve; the history URL is null.
    invokeMethod(webView, "loadDataWithBaseURL", "https://learning.example/www/index.html", pageHtml, "text/html", "utf-8", null);
  }

  /**
   * Clears the menu toggle and search focus, then slides the left bar and every side panel out
   * whatever their toggles say; the top bar moves only when showGridIcons is true, and the Boolean
   * must not be null.
   */
  public void hideSideMenu(Boolean showGridIcons) {
    ((CompoundButton)findViewById(R.id.btn_menu)).setChecked(false);
    ((EditText)findViewById(R.id.side_menu_search_edittext)).clearFocus();

    if(showGridIcons) {
      topBar.animate().translationY(-100 * density).alpha(0).setDuration(1000).start();
    }
    ViewPropertyAnimator animator = leftBar.animate();
    animator.translationX(-100 * density).alpha(0).setDuration(1000).start();

    animator = findViewById(R.id.side_menu_search).animate();
    animator.translationX(-400 * density).alpha(0).setDuration(1000).start();

    animator = findViewById(R.id.side_menu_content).animate();
    animator.translationX(-400 * density).alpha(0).setDuration(1000).start();

    animator = findViewById(R.id.side_menu_thumbs).animate();
    animator.translationX(-400 * density).alpha(0).setDuration(1000).start();

    animator = findViewById(R.id.side_menu_dict).animate();
    animator.translationX(-400 * density).alpha(0).setDuration(1000).start();

    findViewById(R.id.side_menu_bmarks).animate().translationX(-400 * density).alpha(0).setDuration(1000).start();

    // A relayout is requested only when the top bar is being hidden and the WebView still has a
    // top margin.
    if(showGridIcons && ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).topMargin != 0) {
      webView.requestLayout();
    }

    hideKeyboard();
  }

  public void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    //Find the currently focused view, so we can grab the correct window token from it.
    View view = getCurrentFocus();
    //If no view currently has focus, create a new one, just so we can grab a window token from it
    if (view == null) {
      view = new View(this);
    }
    // Falling back to a fresh, unattached view means the keyboard is hidden only when some view
    // had focus.
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  @Override
  public void onStart() {
    // Runs once per cycle: the full-screen runnable is posted after 1000 ms, "plus" resumes only
    // if it is set to loop, and "task" gets back the volume that onStop muted.
    if (firstStart) {
      firstStart = false;
      android.os.Handler handler = new android.os.Handler();
      handler.postDelayed(new FullscreenFlagRunnable(this), 1000);
      try {
        MediaPlayer mplus = audioPlayers.players.get("plus");
        if(mplus.isLooping())
          mplus.start();
      } catch(Exception e) {
        // A missing player, or audioPlayers left null by an early return in onCreate, ends up here
        // and is only logged.
        e.printStackTrace();
      }
      try {
        MediaPlayer mtask = audioPlayers.players.get("task");
        mtask.setVolume(1, 1);
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
    super.onStart();
  }

  @Override
  public void onDestroy() {
    // The one-second page sync holds this activity and its WebView; it ends with them. A launch
    // without a WebView provider never made it.
    if(timer != null)
      timer.cancel();
    super.onDestroy();
  }

  @Override
  public void onStop() {
    super.onStop();

    Log.d(TAG,"onStop " );
    // Audio stops only when the window has lost focus; focus losses covered by suppressFocusLoss
    // keep it playing.
    if(!hasWindowFocus) {
      firstStart = true;
      try {
        MediaPlayer mplus = audioPlayers.players.get("plus");
        if(mplus != null)
          mplus.pause();
      } catch(Exception e) {
        e.printStackTrace();
      }
      try {
        MediaPlayer mtask = audioPlayers.players.get("task");
        if(mtask != null)
          mtask.setVolume(0, 0);
      } catch(Exception e) {
        e.printStackTrace();
      }

    }
  }

  // For fullscreen making mode.
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    hasWindowFocus = hasFocus;
    // With suppressFocusLoss set, a loss of focus is recorded as focused, so onStop keeps the
    // audio playing; the flag then clears.
    if(suppressFocusLoss && !hasFocus) {
      suppressFocusLoss = false;
      hasWindowFocus = true;
    }
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      View decor = getWindow().getDecorView();
      try {
        // The immersive sticky flag is read by reflection; where the field is missing, the catch
        // applies the same flags without it.
        Field field = View.class.getField("SYSTEM_UI_FLAG_IMMERSIVE_STICKY");
        int immersive = field.getInt(null);
        int w = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
            View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        int i = immersive | w;
        decor.setSystemUiVisibility(i);
      } catch (Exception e) {
        e.printStackTrace();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
            View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );
      }
    }
  }
}

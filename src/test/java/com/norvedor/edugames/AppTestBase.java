package com.norvedor.edugames;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewProvider;

import app.books.BookController;
import app.webbridge.JsInterface;
import app.webbridge.PageClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Launches MainActivity as Android does and plays the host's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected ShadowWebView web;
    protected PageClient client;
    protected JsInterface media;
    protected final List<HttpServer> servers = new ArrayList<>();

    @Before
    public void launchApp() {
        // Static state of the app outlives an activity; each test starts as a fresh process would.
        MainActivity.firstStart = true;
        MainActivity.hasWindowFocus = false;
        BookController.bookId = null;
        // The loader spins without end, so frames follow the looper's clock.
        ShadowChoreographer.setPaused(true);
        launch(null);
    }

    @After
    public void stopServers() {
        servers.forEach(s -> s.stop(0));
    }

    protected void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = (WebView) activity.webView;
        if (webView == null) return; // no WebView provider on this device
        web = shadowOf(webView);
        client = (PageClient) web.getWebViewClient();
        media = (JsInterface) web.getJavascriptInterface("media");
    }

    protected WebResourceResponse request(String url) {
        return client.shouldInterceptRequest(webView, url);
    }

    protected static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), UTF_8);
    }

    protected String serve(String url) throws IOException {
        return body(request(url));
    }

    /** Writes a file under the app's files folder. */
    protected File file(String path, byte[] content) throws IOException {
        File file = new File(activity.getFilesDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    protected File file(String path, String content) throws IOException {
        return file(path, content.getBytes(UTF_8));
    }

    /** Writes a zip: name and content in turn; a name ending in '/' is a folder entry. */
    protected static byte[] zip(String... entries) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new java.util.zip.ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    /** Runs the main looper for ms of its clock, frame by frame, as animations need. */
    protected static void idle(long ms) {
        for (long step; ms > 0; ms -= step) {
            step = Math.min(ms, 16);
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the main looper until the condition holds, while background threads do their part. */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            idle(20); // frames pass, and with them the layout's sync barriers
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Opens a book page as the WebView does: its request goes through the app's client. */
    protected void openBook() {
        request("https://learn.portal.example/www/default.html?id=1");
    }

    /** The reply slot of the one-second timer's page script, once the timer has asked. */
    protected ValueCallback<String> timerScriptReply() throws InterruptedException {
        until(() -> "try{window.get_view_index();}catch(erre){}".equals(web.getLastEvaluatedJavascript()));
        return web.getLastEvaluatedJavascriptCallback();
    }

    /** Back on the index: the timer's reply hides the book chrome again. */
    protected void backOnIndex() throws InterruptedException {
        webView.loadUrl("https://learning.example/www/index.html");
        timerScriptReply().onReceiveValue("null");
    }

    protected static List<String> toasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .map(t -> (String) ReflectionHelpers.getField(Shadow.extract(t), "text"))
                .collect(Collectors.toList());
    }

    /** A tap on a view of the app's own layout. */
    protected void click(int id) {
        activity.findViewById(id).performClick();
    }

    protected Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Records the calls that reach the WebView engine, such as findAllAsync and zoomOut. */
    protected List<String> recordEngine() {
        Object engine = ReflectionHelpers.getField(webView, "mProvider");
        List<String> calls = new ArrayList<>();
        Object recorder = Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                new Class<?>[] {WebViewProvider.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return method.invoke(engine, args);
                });
        ReflectionHelpers.setField(webView, "mProvider", recorder);
        return calls;
    }

    /** A server on 127.0.0.1 that answers every path under context with body; counts requests. */
    protected String server(String context, byte[] body, AtomicInteger hits) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(context, exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}

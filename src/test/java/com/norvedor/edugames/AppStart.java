/*
 * Starts MainActivity from a launcher intent the way the system does, in landscape with native
 * graphics, then reports what the start produced. Files from the app.files folder are copied
 * before the launch, so the app finds them as soon as it starts. The clocks are then moved in a
 * fixed order: the first layout, window focus, and three rounds of real sleep followed by looper
 * time. Loader texts, toasts and the first 300 characters of the loaded page are printed
 * afterwards, and the drawn screen is saved as a PNG.
 */
package com.norvedor.edugames;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (README): starts the app the way Android does, in Robolectric, and prints what
 * the screen shows. Run: mvn -B -q test -Dtest=AppStart [-Dapp.files=DIR]
 * DIR is copied into the app's files folder first, as unpacked books would sit there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The loader spins without end, so frames follow the looper's clock.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        String files = System.getProperty("app.files");
        // Without the property the app starts with an empty files folder.
        if (files != null) {
            Path from = Paths.get(files), to = app.getFilesDir().toPath();
            try (Stream<Path> paths = Files.walk(from)) {
                // Files.walk lists each folder before the entries inside it, so createDirectories
                // has always run before a file is copied into that folder.
                for (Path p : (Iterable<Path>) paths::iterator) {
                    // The root relativizes to an empty path, so it resolves to the files folder
                    // itself, which createDirectories accepts as already present.
                    Path target = to.resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(target);
                    else Files.copy(p, target);
                }
            }
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcher).setup();
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); // first layout
        // Focus is given only after the first layout, the same order that fullScreen in LaunchTest
        // uses.
        controller.windowFocusChanged(true);
        // Each round gives the timer thread one real second and then runs one second of the paused
        // looper clock, so work that thread posts to the main thread runs in the same round.
        for (int second = 0; second < 3; second++) {
            Thread.sleep(1000); // the page timer runs on its own thread
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        MainActivity activity = controller.get();

        System.out.println("Loader: " + text(activity, R.id.img_loader_data_zbirky) + " | " + text(activity, R.id.img_loader_text));
        for (String toast : AppTestBase.toasts()) {
            System.out.println("Toast: " + toast);
        }
        ShadowWebView web = shadowOf((WebView) activity.webView);
        ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        // Only the first 300 characters are kept, with an ellipsis marking the cut.
        String html = page.data.length() > 300 ? page.data.substring(0, 300) + "…" : page.data;
        System.out.println("Page: " + page.baseUrl + "\n" + html);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so it relies on the layout done earlier;
        // Bitmap.createBitmap throws on a width or height of 0.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, and FileOutputStream does not create a
        // missing target folder.
        Path png = Paths.get("target", "app-start.png");
        try (FileOutputStream out = new FileOutputStream(png.toFile())) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.toAbsolutePath());
    }

    private static CharSequence text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}

/*
 * Tests of the JsInterface bridge that the page calls as "media", and of the video request that
 * goes through the page client. Each bridge method is called directly and its effect is read back
 * from views, shadows, started intents or the WebView's last loaded URL. Audio players are kept by
 * lowercase key in activity.audioPlayers, and the tests follow one player through later calls and
 * through the activity lifecycle. Fades and other animated changes are checked after idle(1100).
 */
package com.norvedor.edugames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.VideoView;

import app.books.BookController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

/** Bridge calls, audio, video and the topic header. */
public class BridgeTest extends AppTestBase {

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void bridgeCalls() {
        assertTrue(media.isOnline());
        // With no active network, isOnline reports false.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(media.isOnline());

        webView.setAnimation(new AlphaAnimation(0, 1));
        media.free_memory();
        assertNull(webView.getAnimation());

        // The recorder must be in place before zoom_out; zoomOut takes no arguments, so each call
        // is recorded as the bare name that the count matches, here 5 times.
        List<String> engine = recordEngine();
        media.zoom_out();
        assertEquals(5, Collections.frequency(engine, "zoomOut"));

        media.go_site();
        Intent site = nextStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://home.portal.example/", site.getDataString());
        assertEquals("no", media.buy_needed("book"));

        View loader = activity.findViewById(R.id.img_loader);
        loader.setVisibility(View.GONE);
        // Showing the loader also sets its text to one of the logo_hints strings; hiding it is
        // animated, hence the idle before the check.
        media.systemna_zastavka(true);
        assertEquals(View.VISIBLE, loader.getVisibility());
        List<String> hints = Arrays.asList(activity.getResources().getStringArray(R.array.logo_hints));
        assertTrue(hints.contains(text(R.id.img_loader_text)));
        media.systemna_zastavka(false);
        idle(1100);
        assertEquals(View.GONE, loader.getVisibility());
    }

    /**
     * Keys are lowercase: the player started as "Plus" is stored under "plus" and is still reached
     * by audio_pause("PLUS").
     */
    private MediaPlayer player(String key) {
        return activity.audioPlayers.players.get(key);
    }

    private void book4Audio() throws Exception {
        // Each source reports a duration of 1000 ms and no preparation delay, so prepare finishes
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        BookController.bookId = "4";
        // One byte is enough: only the file's place under books/4/materials matters.
        file("books/4/materials/audio/a.mp3", new byte[] {1});
    }

    @Test
    public void audio() throws Exception {
        book4Audio();
        // "true" starts a looping player and "cont" resumes the same one after a pause.
        media.audio_play("Plus", "audio/a.mp3", "true");
        MediaPlayer plus = player("plus");
        assertTrue(plus.isPlaying());
        assertTrue(plus.isLooping());
        media.audio_pause("PLUS");
        assertFalse(plus.isPlaying());
        media.audio_play("plus", "audio/a.mp3", "cont");
        assertTrue(plus.isPlaying());

        // "once" prepares without starting, and a leading slash still resolves under materials;
        // "start" then replaces the player with a new, playing one.
        media.audio_play("task", "/audio/a.mp3", "once");
        MediaPlayer task = player("task");
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(task).getState());
        media.audio_play("task", "audio/a.mp3", "start");
        assertNotSame(task, player("task"));
        assertTrue(player("task").isPlaying());

        // "false" plays once, and its completion loads the page's on_audio_effect_ended hook.
        media.audio_play("effect", "audio/a.mp3", "false");
        shadowOf(player("effect")).invokeCompletionListener();
        assertEquals("javascript:if(on_audio_effect_ended) on_audio_effect_ended()", web.getLastLoadedUrl());

        // When the activity stops, the looping player pauses and the task player goes silent; on
        // start both come back.
        controller.pause().stop();
        assertFalse(plus.isPlaying());
        assertEquals(0, shadowOf(player("task")).getLeftVolume(), 0);
        controller.start();
        assertTrue(plus.isPlaying());
        assertEquals(1, shadowOf(player("task")).getLeftVolume(), 0);
    }

    @Test
    public void audioPathsLeavingMaterialsAreRefused() throws Exception {
        book4Audio();
        file("books/4/secret.mp3", new byte[] {2});
        // The path leaves the materials folder, so no source is set: the player stays IDLE even
        // though the file exists.
        media.audio_play("plus", "../secret.mp3", "true");
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player("plus")).getState());
        assertFalse(player("plus").isPlaying());
    }

    @Test
    public void video() throws Exception {
        BookController.bookId = "4";
        // The request answers OK, and its URL-encoded text is decoded, so "Hi%20there" is shown as
        // "Hi there".
        assertEquals("OK", serve("https://learn.portal.example/www/play_video?text=Hi%20there&file=video/v.mp4"));
        VideoView video = activity.findViewById(R.id.video_fullscreen);
        assertEquals(activity.getFilesDir() + "/books/4/materials/video/v.mp4", shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        View overlay = activity.findViewById(R.id.video_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Hi there", text(R.id.video_txt_info));

        View info = activity.findViewById(R.id.video_txt_info);
        click(R.id.video_btn_info);
        assertEquals(View.GONE, info.getVisibility());
        click(R.id.video_btn_info);
        assertEquals(View.VISIBLE, info.getVisibility());

        // Close pauses the video at once, and the overlay is gone only after the fade.
        click(R.id.video_btn_close);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        idle(1100);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void topicHeader() {
        // The header joins section and topic with " / "; the indicator shows 4 + 1 = 5 and 8 − 1 =
        // 7.
        media.onovyty_rozdil_temu("Розділ 1", "Тема 2", "4", "8");
        assertEquals("Розділ 1 / Тема 2", activity.themeTextView.getText().toString());
        assertEquals("5", text(R.id.txt_pg_prev));
        assertEquals("7", text(R.id.txt_pg_next));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_pg_layout).getVisibility());
    }

    @Test
    public void topicHeaderHidesThePageIndicatorWhenPagesMeet() {
        // With pages 4 and 6 both neighbours would be 5, so the indicator hides; null pages hide
        // it as well.
        media.onovyty_rozdil_temu("Розділ", "Тема", "4", "6");
        assertEquals(View.GONE, activity.findViewById(R.id.txt_pg_layout).getVisibility());
        media.onovyty_rozdil_temu("Розділ", "Тема", null, null);
        assertEquals(View.GONE, activity.findViewById(R.id.txt_pg_layout).getVisibility());
    }
}

/*
 * Tests playback parts under Robolectric: IVideoView driven by the shadow MediaPlayer, the
 * measuring of SurfaceRenderView, the single player held by MediaPlayerService, and
 * AppPreferences. Player records the calls made on it, and Controller tracks its shown state
 * without a window. Deferred player work runs only when the main looper is idled, so the
 * assertions after each idle see what the prepared player did. MediaPlayerService holds its player
 * statically, and the AppPreferences singleton is cleared by reflection before its defaults are
 * read.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;

import com.services.MediaPlayerService;
import com.ulife.R;
import com.views.SurfaceRenderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Records the calls MediaPlayerService makes. */
    static class Player implements IMediaPlayer {
        /**
         * Calls are kept in order, so the service test can check stop before release.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * With playing true, replacing the player calls stop and then release; with it false, only
         * release is called.
         */
        boolean playing;

        @Override public boolean isPlaying() { return playing; }
        @Override public void stop() { calls.add("stop"); }
        @Override public void release() { calls.add("release"); }
    }

    /** Keeps the shown state without a window. */
    static class Controller extends MediaController {
        boolean showing;

        /**
         * Built on the application context, so no activity is needed.
         */
        Controller() { super(RuntimeEnvironment.getApplication()); }
        @Override public boolean isShowing() { return showing; }
        @Override public void show() { showing = true; }
        @Override public void show(int timeout) { showing = true; }
        @Override public void hide() { showing = false; }
    }

    @Test
    public void videoViewOpensOnSurfaceAndRunsDeferredStartAndSeek() {
        String url = "http://127.0.0.1:18080/live/news1.ts";
        // Registers a 60000 ms duration so the shadow player can prepare this uri.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        IVideoView view = new IVideoView(app);
        view.setVideoPath(url);
        // start and seekTo before any surface exists are held back, and the duration stays -1
        // until the player is prepared.
        view.start();
        view.seekTo(1500);
        assertEquals(-1, view.getDuration());

        // Creating the surface opens the player, but it only starts playing after the looper runs
        // preparation and the deferred start and seek to 1500.
        view.surfaceCallback.surfaceCreated(view.getHolder());
        assertFalse(view.isPlaying());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isPlaying());
        assertEquals(60000, view.getDuration());
        assertEquals(1500, view.getCurrentPosition());

        Controller controller = new Controller();
        view.setMediaController(controller);
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        // The first touch shows the controller and the second hides it.
        view.onTouchEvent(touch);
        assertTrue(controller.showing);
        view.onTouchEvent(touch);
        assertFalse(controller.showing);

        // Stopping clears the player, so the duration is -1 again.
        view.stopPlayback();
        assertFalse(view.isPlaying());
        assertEquals(-1, view.getDuration());

        // a raw url replaces the uri set before, and the player's info and buffering reach the listeners
        String other = "http://127.0.0.1:18080/live/news2.ts";
        // Registered under the raw url string, which matches the source setVideoUrl hands to the
        // player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other), new ShadowMediaPlayer.MediaInfo(30000, 0));
        List<Integer> heard = new ArrayList<>();
        view.setOnInfoListener((mp, what, extra) -> heard.add(what));
        view.setOnBufferingUpdateListener((mp, percent) -> heard.add(percent));
        view.setVideoUrl(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, view.getDuration());
        MediaPlayer player = ReflectionHelpers.getField(view, "mediaPlayer");
        // A buffering-start info event and a 40 percent buffering update are both forwarded to the
        // listeners set on the view, in that order.
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(view, "bufferingInternalListener").onBufferingUpdate(player, 40);
        assertEquals(List.of(MediaPlayer.MEDIA_INFO_BUFFERING_START, 40), heard);
    }

    private static void set(Object o, String field, int value) throws Exception {
        // Writes a private int field of SurfaceRenderView to force a mode or rotation.
        Field f = SurfaceRenderView.class.getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(o, value);
    }

    private static int[] measure(SurfaceRenderView v, int mode, int w, int h) {
        // Both sides use the same spec mode; the result is the measured width and height.
        v.measureVideo(View.MeasureSpec.makeMeasureSpec(w, mode), View.MeasureSpec.makeMeasureSpec(h, mode));
        return new int[]{v.getMeasuredWidth(), v.getMeasuredHeight()};
    }

    @Test
    public void surfaceRenderViewKeepsTheAspectOfItsMode() throws Exception {
        SurfaceRenderView v = new SurfaceRenderView(app);
        // first pass: no previous size, the exact spec is taken
        assertEquals(1920, measure(v, View.MeasureSpec.EXACTLY, 1920, 1080)[0]);
        // mode 1 fills the spec: a 16:9 view in 1000x1000 grows wider
        int[] fill = measure(v, View.MeasureSpec.AT_MOST, 1000, 1000);
        // Keeping the 1920x1080 aspect, a height of 1000 gives a width of 1000 * 1920 / 1080 =
        // 1777, with the fraction dropped.
        assertEquals(1000, fill[1]);
        assertEquals(1777, fill[0]);

        // A fresh view whose first exact pass sets its size to 1920x1080.
        SurfaceRenderView four = new SurfaceRenderView(app);
        measure(four, View.MeasureSpec.EXACTLY, 1920, 1080);
        set(four, "aspectMode", 5);
        // Mode 5 fits a 1440x1080 box into 1920x1080, which is 4:3 at full height.
        int[] fit = measure(four, View.MeasureSpec.AT_MOST, 1920, 1080);
        assertEquals(1440, fit[0]);
        assertEquals(1080, fit[1]);

        set(four, "aspectMode", 4);
        set(four, "videoRotation", 90);
        // A 90-degree rotation swaps the sides, so 1920x1080 measures as 1080x1920.
        int[] rotated = measure(four, View.MeasureSpec.AT_MOST, 1920, 1080);
        assertEquals(1080, rotated[0]);
        assertEquals(1920, rotated[1]);
    }

    @Test
    public void mediaPlayerServiceHoldsOnePlayer() {
        Player first = new Player();
        first.playing = true;
        MediaPlayerService.setPlayer(first);
        // Setting the player that is already held does nothing, so no calls are recorded.
        MediaPlayerService.setPlayer(first);
        assertTrue(first.calls.isEmpty());

        Player second = new Player();
        // The old player is playing, so it is stopped and then released.
        MediaPlayerService.setPlayer(second);
        assertEquals(List.of("stop", "release"), first.calls);
        assertSame(second, MediaPlayerService.getPlayer());
        // Null releases the held player without stopping it, because it is not playing.
        MediaPlayerService.setPlayer(null);
        assertEquals(List.of("release"), second.calls);
        assertNull(MediaPlayerService.getPlayer());

        // launch starts the service through an intent, which the shadow application records.
        MediaPlayerService.launch(app);
        assertEquals(MediaPlayerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void appPreferencesReadTheirKeysWithDefaults() throws Exception {
        Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the cached singleton so getInstance reads the preferences anew.
        instance.set(null, null);
        AppPreferences prefs = AppPreferences.getInstance();
        // With no keys stored, the defaults are 0, "" and false.
        assertEquals(0, prefs.getPlayer());
        assertEquals("", prefs.getPixelFormat());
        assertFalse(prefs.isSurfaceViewEnabled());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // The player choice is stored as text; "2" reads back as the int 2.
        sp.edit().putString(app.getString(R.string.pref_key_player), "2")
                .putString(app.getString(R.string.pref_key_pixel_format), "fcc-rv32")
                .putBoolean(app.getString(R.string.pref_key_enable_surface_view), true).commit();
        assertEquals(2, prefs.getPlayer());
        assertEquals("fcc-rv32", prefs.getPixelFormat());
        assertTrue(prefs.isSurfaceViewEnabled());
        // Text that is not a number reads as 0.
        sp.edit().putString(app.getString(R.string.pref_key_player), "ijk").commit();
        assertEquals(0, prefs.getPlayer());

        // The setter writes a boolean into the default shared preferences under the media-codec
        // key.
        prefs.setUsingMediaCodec(true);
        assertTrue(sp.getBoolean(app.getString(R.string.pref_key_using_media_codec), false));
    }
}

/*
 * Holds one process-wide IMediaPlayer in a static field, next to an Android Service that returns
 * no binder. setPlayer swaps the held player and getPlayer returns it. launch starts the service
 * with the intent that createIntent builds.
 */
package com.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class MediaPlayerService extends Service {
    private static IMediaPlayer player;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, MediaPlayerService.class);
    }

    public static void launch(Context context) {
        context.startService(createIntent(context));
    }

    public static void setPlayer(IMediaPlayer player) {
        // When a different player replaces the held one, the old one is stopped if playing and
        // then released. Passing the same instance again leaves it untouched. Passing null
        // releases the old player and leaves the slot empty.
        if (MediaPlayerService.player != null && MediaPlayerService.player != player) {
            if (MediaPlayerService.player.isPlaying()) {
                MediaPlayerService.player.stop();
            }
            MediaPlayerService.player.release();
            MediaPlayerService.player = null;
        }
        MediaPlayerService.player = player;
    }

    public static IMediaPlayer getPlayer() {
        return player;
    }
}

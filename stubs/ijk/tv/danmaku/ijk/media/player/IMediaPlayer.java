package tv.danmaku.ijk.media.player;

/**
 * Stand-in for ijkplayer's player interface (ijkplayer is not served by a registry): only the
 * members that MediaPlayerService calls.
 */
public interface IMediaPlayer {
    boolean isPlaying();

    void stop();

    void release();
}

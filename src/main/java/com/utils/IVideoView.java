/*
 * VideoView subclass that drives its own MediaPlayer and serves as the MediaController's player
 * control. Opening needs both a source (setVideoURI, setVideoPath or setVideoUrl) and a surface
 * from surfaceCallback. Whichever arrives last runs openVideo, which rebuilds the player and
 * prepares it asynchronously. start and seekTo calls made before preparation are stored in
 * startWhenPrepared and seekPosition. They are carried out in onPrepared, or in surfaceChanged
 * once the surface matches the video size. Client listeners are stored separately and called from
 * internal wrappers that also keep the controller and size fields up to date.
 */
package com.utils;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.rendara.utils.MLog;

public class IVideoView extends VideoView {
    private String logTag = "VideoView";

    private Uri videoUri;
    private int videoWidth;
    private int videoHeight;
    private int surfaceWidth;
    private int surfaceHeight;

    public MediaController mediaController;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    /**
     * Last buffering percent from the player. It is reset to 0 on each open.
     */
    private int bufferPercent;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;

    /**
     * Cached duration in milliseconds. -1 means not yet known.
     */
    private int duration;

    /**
     * Gates the control methods: until preparation ends they store requests or return idle values.
     */
    private boolean isPrepared;

    private boolean startWhenPrepared;

    /**
     * Pending seek in milliseconds. 0 means no seek is pending.
     */
    private int seekPosition;

    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed. openVideo does nothing while it is
     * null.
     */
    private SurfaceHolder surfaceHolder = null;
    private MediaPlayer mediaPlayer = null;

    private String videoPath = null;
    private Context context;

    public IVideoView(Context context) {
        super(context);
        this.context = context;
        initVideoView();
    }

    public IVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initVideoView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The desired size is the video size. Before any size is known both are 0, so
        // getDefaultSize yields 0 for UNSPECIFIED and the spec size for AT_MOST and EXACTLY.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public int resolveAdjustedSize(int desiredSize, int measureSpec) {
        // For example, a desired 1920 against an AT_MOST spec of 1280 resolves to 1280. An EXACTLY
        // spec of 720 resolves to 720 whatever size is desired.
        int result = desiredSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                /*
                 * Parent says we can be as big as we want. Just don't be larger
                 * than max size imposed on ourselves.
                 */
                result = desiredSize;
                break;
            case MeasureSpec.AT_MOST:
                /*
                 * Parent says we can be as big as we want, up to specSize. Don't
                 * be larger than specSize, and don't be larger than the max size
                 * imposed on ourselves.
                 */
                result = Math.min(desiredSize, specSize);
                break;
            case MeasureSpec.EXACTLY:
                // No choice. Do what we are told.
                result = specSize;
                break;
        }
        return result;
    }

    /**
     * Clears the video size and registers surfaceCallback, which drives opening and playback.
     */
    private void initVideoView() {
        videoWidth = 0;
        videoHeight = 0;
        getHolder().addCallback(surfaceCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Taking focus lets onKeyDown receive media and remote keys.
        requestFocus();
    }

    @Override
    public void setVideoPath(String path) {
        // Goes through Uri.parse, unlike setVideoUrl, which hands the raw string to setDataSource.
        setVideoURI(Uri.parse(path));
    }

    /**
     * Plays the raw path: a URI set earlier through setVideoURI is cleared.
     */
    public void setVideoUrl(String url) {
        videoUri = null;
        videoPath = url;
        // Any pending start or seek left from the previous source is dropped.
        startWhenPrepared = false;
        seekPosition = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setMySizeChangeLinstener(SizeChangeListener l) {
        // Called from sizedChangedListener each time the player reports a new video size.
        sizeChangeListener = l;
    }

    private SizeChangeListener sizeChangeListener;

    public interface SizeChangeListener {
        void onSizeChanged();
    }

    @Override
    public void setVideoURI(Uri uri) {
        // openVideo uses videoUri first and reads videoPath only when the URI is null.
        videoUri = uri;
        startWhenPrepared = false;
        seekPosition = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * 停止播放
     */
    @Override
    public void stopPlayback() {
        // After this, the control methods see a null player and return idle values until a new
        // open.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void openVideo() {
        MLog.d(logTag, "statrt open video+++++++");
        // Returns unless a surface exists and at least one of videoUri or videoPath is set. For
        // example, a URI set before surfaceCreated waits here, and surfaceCreated opens it later.
        if ((videoUri == null || surfaceHolder == null)
                && (videoPath == null || surfaceHolder == null)) {
            MLog.e(logTag, "mUri or mSurfaceHolder is null");
            return;
        }
        // Sends the music-service command broadcast asking any playing music to pause, so it does
        // not play over the video.
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        context.sendBroadcast(i);

        // The previous player is released before a new one is built, so this view holds at most
        // one player.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(preparedInternalListener);
            mediaPlayer.setOnVideoSizeChangedListener(sizedChangedListener);
            // Stays false until preparedInternalListener runs, so start and seekTo made until then
            // are stored.
            isPrepared = false;
            MLog.d(logTag, "reset duration to -1 in openVideo");
            duration = -1;
            mediaPlayer.setOnCompletionListener(completionInternalListener);
            mediaPlayer.setOnErrorListener(errorInternalListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingInternalListener);
            // The info listener is attached directly, so only the one set before this open is
            // used.
            mediaPlayer.setOnInfoListener(infoListener);
            bufferPercent = 0;

            if (videoUri == null) {
                mediaPlayer.setDataSource(videoPath);
            } else {
                mediaPlayer.setDataSource(context, videoUri);
            }

            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // Returns at once. The rest of start-up continues in preparedInternalListener.
            mediaPlayer.prepareAsync();

            // The controller is attached now but stays disabled until preparation ends.
            attachController();
        } catch (Exception ex) {
            // A failure here, for example in setDataSource, is logged and reported as an error.
            MLog.e(logTag, "Unable to open content: " + videoUri + " " + ex);
            errorInternalListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void setMediaController(MediaController controller) {
        // The old controller is hidden so it does not stay on screen after being replaced.
        if (mediaController != null) {
            mediaController.hide();
        }
        mediaController = controller;
        attachController();
    }

    private void attachController() {
        if (mediaPlayer != null && mediaController != null) {
            mediaController.setMediaPlayer(this);
            // Anchors to the parent view when there is one, otherwise to this view.
            View anchorView = (getParent() instanceof View) ? (View) getParent() : this;
            mediaController.setAnchorView(anchorView);
            mediaController.setEnabled(isPrepared);
        }
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        bufferingListener = l;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        completionListener = l;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        errorListener = l;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        infoListener = l;
    }

    MediaPlayer.OnVideoSizeChangedListener sizedChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            if (sizeChangeListener != null) {
                sizeChangeListener.onSizeChanged();
            }
            // A zero width or height leaves the surface size unchanged.
            if (videoWidth != 0 && videoHeight != 0) {
                getHolder().setFixedSize(videoWidth, videoHeight);
            }
        }
    };

    MediaPlayer.OnPreparedListener preparedInternalListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Marked prepared before the client callback runs, so a start or seekTo made inside it
            // acts at once.
            isPrepared = true;

            if (preparedListener != null) {
                preparedListener.onPrepared(mediaPlayer);
            }

            if (mediaController != null) {
                mediaController.setEnabled(true);
            }

            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();

            if (videoWidth != 0 && videoHeight != 0) {
                // When the surface already has this size, no surfaceChanged follows, so the
                // pending seek and start happen in the block below. Otherwise surfaceChanged
                // carries them out later.
                getHolder().setFixedSize(videoWidth, videoHeight);

                if (surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
                    // We didn't actually change the size (it was already at the size
                    // we need), so we won't get a "surface changed" callback, so
                    // start the video here instead of in the callback.
                    if (seekPosition != 0) {
                        mediaPlayer.seekTo(seekPosition);
                        seekPosition = 0;
                    }

                    if (startWhenPrepared) {
                        mediaPlayer.start();
                        startWhenPrepared = false;
                        if (mediaController != null) {
                            mediaController.show();
                        }
                    } else if (!isPlaying() &&
                            (seekPosition != 0 || getCurrentPosition() > 0)) {
                        if (mediaController != null) {
                            // Show the media controls when we're paused into a video and make 'em stick.
                            mediaController.show(0);
                        }
                    }
                }
            } else {
                // With no video size, as for audio only, no surface resize is waited for, so the
                // pending seek and start happen now.
                if (seekPosition != 0) {
                    mediaPlayer.seekTo(seekPosition);
                    seekPosition = 0;
                }
                if (startWhenPrepared) {
                    mediaPlayer.start();
                    startWhenPrepared = false;
                }
            }
        }
    };

    private MediaPlayer.OnCompletionListener completionInternalListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mediaController != null) {
                // Hides the controls when playback reaches the end, before telling the client.
                mediaController.hide();
            }
            if (completionListener != null) {
                completionListener.onCompletion(mediaPlayer);
            }
        }
    };

    private MediaPlayer.OnErrorListener errorInternalListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
            MLog.d(logTag, "Error: " + framework_err + "," + impl_err);
            if (mediaController != null) {
                mediaController.hide();
            }

            /* If an error handler has been supplied, use it and finish. */
            if (errorListener != null) {
                // A client handler that returns true ends the handling. If it returns false, or no
                // handler is set, handling falls through. Returning true in every case keeps
                // MediaPlayer from going on to call the completion listener.
                if (errorListener.onError(mediaPlayer, framework_err, impl_err)) {
                    MLog.d("play error+++++", "Error: " + framework_err + "," + impl_err);
                    return true;
                }
            } else {
                MLog.e(logTag, "error it's null++++++++++++++++++++++++++++=================");
            }

            if (getWindowToken() != null) {
                context.getResources();
            }
            return true;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener bufferingInternalListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Stored so getBufferPercentage can report it without asking the player.
            bufferPercent = percent;
            if (bufferingListener != null) {
                bufferingListener.onBufferingUpdate(mediaPlayer, percent);
            }
        }
    };

    /*
     * 处理Touch事件 show\hide MediaController
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Taps toggle the controller only after preparation. Returning false leaves the touch
        // unconsumed.
        if (isPrepared && mediaPlayer != null && mediaController != null) {
            toggleController();
        }
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        if (isPrepared && mediaPlayer != null && mediaController != null) {
            toggleController();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, volume, menu and call keys never touch the controller and go straight to the
        // default handling.
        boolean isKeyCodeSupported = keyCode != KeyEvent.KEYCODE_BACK &&
                keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
                keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
                keyCode != KeyEvent.KEYCODE_MENU &&
                keyCode != KeyEvent.KEYCODE_CALL &&
                keyCode != KeyEvent.KEYCODE_ENDCALL;

        if (isPrepared && isKeyCodeSupported && mediaPlayer != null && mediaController != null) {
            // Headset hook and play/pause switch between playing and paused and consume the key.
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                    keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                } else {
                    start();
                    mediaController.hide();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP &&
                    mediaPlayer.isPlaying()) {
                pause();
                mediaController.show();
            } else {
                toggleController();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void toggleController() {
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    // MediaPlayerControl
    @Override
    public void start() {
        // Before preparation the start is only remembered. onPrepared or surfaceChanged then
        // starts playback.
        if (mediaPlayer != null && isPrepared) {
            mediaPlayer.start();
            startWhenPrepared = false;
        } else {
            startWhenPrepared = true;
        }
    }

    @Override
    public void pause() {
        // Clears any pending start, so a video paused before it is ready stays paused when
        // preparation ends.
        if (mediaPlayer != null && isPrepared) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        startWhenPrepared = false;
    }

    @Override
    public int getDuration() {
        // Caches the first positive duration. A reading of 0 or less is asked again on the next
        // call, and an unprepared player resets the cache to -1.
        if (mediaPlayer != null && isPrepared) {
            if (duration > 0) {
                return duration;
            }
            duration = mediaPlayer.getDuration();
            return duration;
        } else {
            duration = -1;
            return duration;
        }
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null && isPrepared) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }

    @Override
    public void seekTo(int msec) {
        // Before preparation the target is stored and applied when playback begins.
        if (mediaPlayer != null && isPrepared) {
            mediaPlayer.seekTo(msec);
        } else {
            seekPosition = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        if (mediaPlayer != null && isPrepared) {
            // isPlaying throws IllegalStateException in some player states; such a case is
            // reported as not playing.
            try {
                return mediaPlayer.isPlaying();
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int getBufferPercentage() {
        if (mediaPlayer != null) {
            return bufferPercent;
        } else {
            return 0;
        }
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        /**
         * 当surfaceview改变的时候会调用这个方法
         * @param holder
         * @param f
         * @param w
         * @param h
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
            // The surface size is stored for onPrepared to compare against the video size.
            surfaceWidth = w;
            surfaceHeight = h;
            // Once the prepared video matches the new surface size, carries out a start that was
            // asked for and not yet done, as onPrepared does.
            if (mediaPlayer != null && isPrepared && videoWidth == w && videoHeight == h) {
                if (seekPosition != 0) {
                    mediaPlayer.seekTo(seekPosition);
                    seekPosition = 0;
                }
                if (startWhenPrepared) {
                    mediaPlayer.start();
                    startWhenPrepared = false;
                    if (mediaController != null) {
                        mediaController.show();
                    }
                }
            }
        }

        /**
         * surfaceview创建的时候会调用这个方法
         * @param holder
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Opens the current source each time a surface appears, because surfaceDestroyed
            // releases the player.
            surfaceHolder = holder;
            openVideo();
        }

        /**
         * surfaceview销毁的时候会调用
         * @param holder
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // after we return from this we can't use the surface any more
            surfaceHolder = null;
            // isPrepared is not cleared here. The control methods rely on the null player check
            // instead.
            if (mediaController != null) mediaController.hide();
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    };

}

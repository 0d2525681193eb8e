/*
 * Gives the app one shared access point to its default SharedPreferences for video-playback
 * options. The first getInstance call creates the instance and opens the preferences and an
 * editor, both held in static fields. Every getter and setter therefore needs getInstance to have
 * run first, and AppMain's application context must be ready by then. Each accessor looks up its
 * key from string resources on every call and falls back to a default when the key is absent.
 */
package com.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ulife.R;

public class AppPreferences
{
	private static AppPreferences instance;
	private static SharedPreferences preferences;
	private static SharedPreferences.Editor editor;
	private final String tag = getClass().getSimpleName();

	private AppPreferences()
	{
	}

	/**
	 * Lazily builds the singleton; preferences and editor are filled only on this first call, so
	 * they stay null until it happens.
	 */
	public static AppPreferences getInstance()
	{
		if (null == instance)
		{
			instance = new AppPreferences();
			preferences = PreferenceManager.getDefaultSharedPreferences(AppMain.getAppCtx());
			editor = preferences.edit();
		}
		return instance;
	}

	public boolean isBackgroundPlayEnabled()
	{
		String key = AppMain.getAppRes().getString(R.string.pref_key_enable_background_play);
		return preferences.getBoolean(key, false);
	}

	/**
	 * The player choice is stored as a string; an absent key or any value Integer.valueOf cannot
	 * parse makes this return 0.
	 */
	public int getPlayer()
	{
		String key = AppMain.getAppRes().getString(R.string.pref_key_player);
		String value = preferences.getString(key, "");
		try
		{
			return Integer.valueOf(value);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public boolean isUsingMediaCodec()
	{
		String key = AppMain.getAppRes().getString(R.string.pref_key_using_media_codec);
		return preferences.getBoolean(key, false);
	}

	public void setUsingMediaCodec(boolean z)
	{
		String key = AppMain.getAppRes().getString(R.string.pref_key_using_media_codec);
		// commit writes synchronously, so the caller waits until the value is stored; the one
		// shared editor is reused across calls.
		editor.putBoolean(key, z).commit();
	}

	public boolean isAutoRotateEnabled()
	{
		String key = AppMain.getAppRes().getString(R.string.pref_key_using_media_codec_auto_rotate);
		return preferences.getBoolean(key, false);
	}

	public boolean isHandleResolutionChangeEnabled()
	{
		String key = AppMain.getAppRes().getString(R.string.pref_key_media_codec_handle_resolution_change);
		return preferences.getBoolean(key, false);
	}

	public boolean isUsingOpenSLES()
	{
		String key = AppMain.getAppRes().getString(R.string.pref_key_using_opensl_es);
		return preferences.getBoolean(key, false);
	}

	public String getPixelFormat()
	{
		String key = AppMain.getAppRes().getString(R.string.pref_key_pixel_format);
		return preferences.getString(key, "");
	}

	public boolean isNoViewEnabled()
	{
		String key = AppMain.getAppRes().getString(R.string.pref_key_enable_no_view);
		return preferences.getBoolean(key, false);
	}

	public boolean isSurfaceViewEnabled()
	{
		String key = AppMain.getAppRes().getString(R.string.pref_key_enable_surface_view);
		return preferences.getBoolean(key, false);
	}

	public boolean isTextureViewEnabled()
	{
		String key = AppMain.getAppRes().getString(R.string.pref_key_enable_texture_view);
		return preferences.getBoolean(key, false);
	}

	public boolean isDetachedSurfaceTextureEnabled()
	{
		String key = AppMain.getAppRes().getString(R.string.pref_key_enable_detached_surface_texture);
		return preferences.getBoolean(key, false);
	}

	public boolean isUsingMediaDataSource()
	{
		String key = AppMain.getAppRes().getString(R.string.pref_key_using_mediadatasource);
		return preferences.getBoolean(key, false);
	}
}

/*
 * Shows an exit prompt with the app version, user ID and expiry. Confirm reports to a
 * ResultListener, while exit or Back just dismisses the dialog. Views are built in onCreate
 * through data binding, and the context must be a MainActivity, whose acter supplies the ID and
 * expiry. Both buttons act on the first touch event rather than on release. A shared ignoreTouch
 * flag keeps the click that follows a touch from acting a second time.
 */
package com.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.galroro.MainActivity;
import com.galroro.databinding.ExitLayout1Binding;
import com.ulife.R;

/**
 * 退出提示框的封装
 */
public class ExitDialog extends Dialog
{
	private Context context;
	private ExitLayout1Binding binding;
	private ResultListener resultListener;
	private boolean ignoreTouch = false;

	public ExitDialog(Context context, int theme)
	{
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.exit_layout1, null, false);
		setContentView(binding.getRoot());
		// If the package name is not found, the version text stays as the layout had it.
		try
		{
			PackageInfo packageInfo = AppMain.getAppCtx().getPackageManager().getPackageInfo(AppMain.getAppCtx().getPackageName(), 0);
			String version = packageInfo.versionName;
			binding.versionView.setText(AppMain.getAppRes().getString(R.string.ver_tips, version));
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		binding.userIdView.setText(AppMain.getAppRes().getString(R.string.user_id, ((MainActivity) context).acter.cliID));
		binding.dayTipsView.setText(AppMain.getAppRes().getString(R.string.day_tips, ((MainActivity) context).acter.expire));
		binding.confirmView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A click right after a touch-triggered result only clears the flag. Clicks with
				// no touch before them, such as from a key, act here.
				if (ignoreTouch)
				{
					ignoreTouch = false;
					return;
				}
				if (resultListener != null)
				{
					resultListener.onResult(true);
				}
			}
		});
		binding.confirmView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Acting on the first non-UP event, normally ACTION_DOWN, fires on press; later
				// MOVE events find the flag set and do nothing. Returning false lets the view
				// still raise its click, which the click listener then swallows.
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					return false;
				}
				if (!ignoreTouch)
				{
					ignoreTouch = true;
					if (resultListener != null)
					{
						resultListener.onResult(true);
					}
				}
				return false;
			}
		});
		binding.exitView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (ignoreTouch)
				{
					ignoreTouch = false;
					return;
				}
				dismiss();
			}
		});
		binding.exitView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					return false;
				}
				if (!ignoreTouch)
				{
					ignoreTouch = true;
					dismiss();
				}
				return false;
			}
		});
		// Posted so focus is requested after the views are attached, which gives the confirm
		// button initial focus for key navigation.
		binding.confirmView.post(new Runnable()
		{
			@Override
			public void run()
			{
				binding.confirmView.setFocusable(true);
				binding.confirmView.setFocusableInTouchMode(true);
				binding.confirmView.requestFocus();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				dismiss();
				return true;
			}
			default:
			{
				return super.onKeyDown(keyCode, event);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		context = null;
	}

	public void setOnResultListener(ResultListener resultListener)
	{
		this.resultListener = resultListener;
	}

	public interface ResultListener
	{
		void onResult(boolean b);
	}
}

/*
 * Shows an update prompt whose install button hands a downloaded APK to Utils.installAPKF and
 * whose cancel button dismisses the dialog. The constructor wires both buttons to one click
 * handler. setApkFile supplies the file that the install click reads, and onStop unhooks the
 * listeners and drops the view references.
 */
package com.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rendara.utils.Utils;
import com.ulife.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 升级提示框
 */
public class DownloadUpdateDialog extends Dialog
{
	private TextView tipsView;
	private Button installButton;
	private Button cancelButton;
	private Context context;
	private ButtonClickHandler clickHandler;
	private File apkFile;

	public DownloadUpdateDialog(Context context, int theme, String tips)
	{
		super(context, theme);
		setContentView(R.layout.download_update_view);
		this.context = context;
		clickHandler = new ButtonClickHandler(this);
		// The tips view is looked up only when text is given; otherwise the layout's own text
		// stays.
		if (!TextUtils.isEmpty(tips))
		{
			tipsView = findViewById(R.id.download_update_tips);
			tipsView.setText(tips);
		}
		installButton = findViewById(R.id.download_update_install);
		cancelButton = findViewById(R.id.download_update_cancel);
		installButton.setOnClickListener(clickHandler);
		cancelButton.setOnClickListener(clickHandler);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		clickHandler = null;
		installButton.setOnClickListener(null);
		cancelButton.setOnClickListener(null);
		cancelButton = null;
		installButton = null;
		tipsView = null;
		context = null;
	}

	public void setApkFile(File file)
	{
		apkFile = file;
	}

	/**
	 * Holds the dialog weakly so the button listeners don't keep it reachable; once the reference
	 * is cleared, clicks do nothing.
	 */
	private static class ButtonClickHandler implements View.OnClickListener
	{
		private final WeakReference<DownloadUpdateDialog> wd;

		public ButtonClickHandler(DownloadUpdateDialog dialog)
		{
			wd = new WeakReference<DownloadUpdateDialog>(dialog);
		}

		@Override
		public void onClick(View view)
		{
			DownloadUpdateDialog dialog = wd.get();
			if (dialog == null)
			{
				return;
			}
			switch (view.getId())
			{
				case R.id.download_update_cancel:
				{
					dialog.dismiss();
					break;
				}
				case R.id.download_update_install:
				{
					// Install leaves the dialog open, and the file passed is whatever setApkFile
					// last set.
					Utils.installAPKF(AppMain.getAppCtx(), "ulife.fileprovider", dialog.apkFile);
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}
}

/*
 * A payment prompt dialog that reports a confirmation to a registered listener or closes on exit.
 * The pay and exit buttons each act on the first touch-down and also on click; the shared
 * touchHandled flag makes the click that follows a handled touch-down be swallowed instead of
 * acting again. Exit dismisses the dialog and, when finishActivityOnExit is set, finishes the
 * hosting activity. That activity must be a MainActivity, because onCreate also reads the client
 * id from it. The layout scales in horizontally on creation, and Back scales it out before
 * dismissing unless the activity is to be finished.
 */
package com.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galroro.MainActivity;
import com.ulife.R;
import com.utils.AppMain;

public class PayDialog extends Dialog {

	private final String tag = "PayDialog";

	/**
	 * Only the pay button calls this, always with true; exit dismisses without notifying.
	 */
	public interface ResultListener {
		void onResult(boolean result);
	}

	private Context context;
	private final boolean finishActivityOnExit;

	private ObjectAnimator scaleAnimator;
	/**
	 * Shared by both buttons. A handled touch-down sets it, the next click on either button clears
	 * it, and a pay touch-down more than 500 ms after the previous event also clears it.
	 */
	private boolean touchHandled;
	private boolean resultConfirmed;
	/**
	 * Time in milliseconds of the latest pay-button touch event of any kind.
	 */
	private long lastTouchTime;
	private RelativeLayout rootLayout;
	private TextView titleView;
	private TextView payButton;
	private TextView exitButton;
	private TextView idView;

	private ResultListener resultListener;

	public PayDialog(Context context, int theme, boolean finishActivityOnExit) {
		super(context, theme);
		this.context = context;
		this.finishActivityOnExit = finishActivityOnExit;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_layout);

		rootLayout = findViewById(R.id.pay_root);
		titleView = findViewById(R.id.pay_title);

		payButton = findViewById(R.id.pay_input);

		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A touch already delivered the result; swallow the following click
				if (touchHandled) {
					touchHandled = false;
					return;
				}
				resultConfirmed = true;
				if (resultListener != null) {
					resultListener.onResult(resultConfirmed);
				}
			}
		});

		payButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				long currentTime = System.currentTimeMillis();
				// Reset the handled flag when touches are more than 500 ms apart; the release of a
				// press held that long still belongs to the gesture, whose click is swallowed below
				if (motionEvent.getAction() != MotionEvent.ACTION_UP && currentTime - PayDialog.this.lastTouchTime > 500) {
					PayDialog.this.touchHandled = false;
				}
				// This is updated on every event, including moves and releases. For example, a
				// handled down at 1000 with no click, followed by a down at 1700, gives a gap of
				// 700 > 500, so that down is reported again.
				PayDialog.this.lastTouchTime = currentTime;

				// Every path returns false, so the view still does its own handling. That handling
				// produces the click, which arrives with the flag set and is swallowed.
				if (motionEvent.getAction() == MotionEvent.ACTION_UP || PayDialog.this.touchHandled) {
					return false;
				}

				PayDialog.this.touchHandled = true;
				resultConfirmed = true;
				if (resultListener != null) {
					resultListener.onResult(resultConfirmed);
				}
				return false;
			}
		});

		exitButton = findViewById(R.id.pay_exit);
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (touchHandled) {
					touchHandled = false;
					return;
				}
				resultConfirmed = false;
				if (finishActivityOnExit) {
					// The cast requires the dialog's context to be a MainActivity.
					MainActivity activity = (MainActivity) context;
					activity.finish();
				}
				dismiss();
			}
		});

		exitButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP || PayDialog.this.touchHandled) {
					return false;
				}
				resultConfirmed = false;
				PayDialog.this.touchHandled = true;
				// The touch path dismisses before finishing the activity, while the click path
				// finishes first; the end result is the same.
				dismiss();
				if (finishActivityOnExit) {
					MainActivity activity = (MainActivity) context;
					activity.finish();
				}
				return false;
			}
		});

		idView = findViewById(R.id.pay_id);

		MainActivity mainActivity = (MainActivity) context;
		String idNumber = mainActivity.acter.cliID;
		// A null or empty id falls back to a placeholder, so the span below always has a non-empty
		// id to cover.
		if (TextUtils.isEmpty(idNumber)) {
			idNumber = "XXX";
		}
		int numberLength = idNumber.length();

		String idString = AppMain.getAppRes().getString(R.string.id_head_v, idNumber);
		int stringLength = idString.length();
		SpannableString spannableString = new SpannableString(idString);

		// Highlight the trailing id part of the text
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.YELLOW);
		// The span covers the last numberLength characters, which assumes the formatted string
		// ends with the id. For example, a 17-character string with a 4-character id is coloured
		// from 13 to 17.
		spannableString.setSpan(colorSpan, stringLength - numberLength, stringLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		idView.setText(spannableString);

		// Horizontal scale grows from 0 to 1 over 300 ms, starting from the layout's pivot.
		scaleAnimator = ObjectAnimator.ofFloat(rootLayout, "scaleX", 0f, 1f);
		scaleAnimator.setDuration(300);
		scaleAnimator.start();
	}

	protected void onStop() {
		super.onStop();
	}

	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When the activity is to be finished, Back does nothing at all; the dialog stays
			// open.
			if (!finishActivityOnExit) {
				scaleAnimator = ObjectAnimator.ofFloat(rootLayout, "scaleX", 1f, 0f);
				scaleAnimator.setDuration(400);
				scaleAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						// Dismissal waits until the 400 ms shrink animation has ended.
						PayDialog.this.dismiss();
					}
				});
				scaleAnimator.start();
			}
			// Returning true consumes Back in both cases, so the dialog's default cancel never
			// runs.
			return true;
		}

		return super.onKeyDown(keyCode, keyEvent);
	}

	public void setOnResultListener(ResultListener listener) {
		resultListener = listener;
	}

}

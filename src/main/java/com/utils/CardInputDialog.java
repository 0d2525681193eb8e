/*
 * Dialog that collects a card id and a card password and reports them, trimmed, to an
 * OnResultListener when it stops, with a flag for whether submit closed it. Each input view and
 * button has both a touch listener and a click listener, and they share suppressClick so one tap
 * acts only once. submitPressed records whether submit or cancel/Back ended the dialog. Focus
 * changes hide the soft keyboard and recolour the focused button. The listener must be set before
 * dismissal, because onStop reports and then clears the fields.
 */
package com.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.ulife.R;

public class CardInputDialog extends Dialog implements View.OnFocusChangeListener {
    private EditText cardIdInput;
    private EditText cardPsInput;
    private Button submitButton;
    private Button cancelButton;
    private boolean idFocused = false;
    private boolean psFocused = false;
    private InputMethodManager inputMethodManager;

    private Context context;

    /**
     * Set by a touch handler so that the click produced by the same tap does nothing. The field
     * click listeners and onStop reset it to false.
     */
    private boolean suppressClick = false;
    private OnResultListener resultListener;
    /**
     * True only when submit closed the dialog. Cancel and Back set it false before dismissing, and
     * onStop passes it on as isSubmit.
     */
    private boolean submitPressed = false;

    public CardInputDialog(Context context, int themeResId) {
        super(context, themeResId);
        // The keyboard stays hidden when the window first appears. The field handlers toggle it
        // only when a field is tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.register_card_layout);
        this.context = context;
        cardIdInput = findViewById(R.id.card_id_input);
        cardPsInput = findViewById(R.id.card_ps_input);
        submitButton = findViewById(R.id.card_input_submit);
        cancelButton = findViewById(R.id.card_input_cancel);

        SpannableString card_id_input_hint = new SpannableString(this.context.getResources().getString(R.string.input_card_num_tips));
        int px = (int) this.context.getResources().getDimension(R.dimen.card_id_input_hint_textsize);
        // getDimension has already turned the dp into pixels. The same span instance is reused
        // for the password hint below.
        AbsoluteSizeSpan hintSizeSpan = new AbsoluteSizeSpan(px);
        // The span runs from 0 to the hint's length, so it sizes the whole hint and not the text
        // the user types.
        card_id_input_hint.setSpan(hintSizeSpan, 0, card_id_input_hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cardIdInput.setHint(new SpannedString(card_id_input_hint));

        SpannableString card_ps_input_hint = new SpannableString(this.context.getResources().getString(R.string.input_card_ps_tips));
        card_ps_input_hint.setSpan(hintSizeSpan, 0, card_ps_input_hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        cardPsInput.setHint(new SpannedString(card_ps_input_hint));

        // Shared by every field handler and by onFocusChange to toggle or hide the keyboard.
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        cardIdInput.setOnFocusChangeListener(this);
        cardPsInput.setOnFocusChangeListener(this);
        submitButton.setOnFocusChangeListener(this);
        cancelButton.setOnFocusChangeListener(this);
        cardIdInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // One tap sends several touch events. Only the first one clears the field and
                // toggles the keyboard, and the flag then makes the remaining events and the
                // following click skip that work.
                if (suppressClick) {
                    return false;
                }
                suppressClick = true;
                cardIdInput.setText("");
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                // Returning false leaves the event to the EditText, so it still takes focus and
                // its click listener still fires.
                return false;
            }
        });
        cardPsInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (suppressClick) {
                    return false;
                }
                suppressClick = true;
                cardPsInput.setText("");
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });
        cardIdInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a preceding touch, as with a key press, the click does the clearing
                // itself. After a touch it only resets the flag for the next tap.
                if (!suppressClick) {
                    cardIdInput.setText("");
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                suppressClick = false;
            }
        });
        cardPsInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!suppressClick) {
                    cardPsInput.setText("");
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
                suppressClick = false;
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipped while a touch has set suppressClick, so a tap that already dismissed the
                // dialog does not dismiss it again.
                if (!suppressClick) {
                    submitPressed = true;
                    CardInputDialog.this.dismiss();
                }
            }
        });
        // Dismisses on the first touch event, so the click listener mainly handles non-touch
        // activation. onStop clears suppressClick after a touch dismissal.
        submitButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                suppressClick = true;
                submitPressed = true;
                CardInputDialog.this.dismiss();
                return false;
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!suppressClick) {
                    submitPressed = false;
                    CardInputDialog.this.dismiss();
                }
            }
        });
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch event on cancel, including the first down event, closes the dialog as
                // a cancel.
                suppressClick = true;
                submitPressed = false;
                CardInputDialog.this.dismiss();
                return false;
            }
        });
    }



    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.card_id_input:
                idFocused = hasFocus;
                // Both field cases pass cardPsInput's token. The fields share the dialog's single
                // window, so the keyboard is hidden whichever field changed focus.
                inputMethodManager.hideSoftInputFromWindow(cardPsInput.getWindowToken(), 0);
                break;
            case R.id.card_ps_input:
                psFocused = hasFocus;
                inputMethodManager.hideSoftInputFromWindow(cardPsInput.getWindowToken(), 0);
                break;
            case R.id.card_input_submit:
                // The focused button shows the highlight text colour and returns to white when
                // focus leaves. This marks the current button during key navigation.
                if (hasFocus) {
                    submitButton.setTextColor(Color.parseColor("#fef4a4"));
                }else{
                    submitButton.setTextColor(Color.parseColor("#ffffff"));
                }
                break;
            case R.id.card_input_cancel:
                if (hasFocus) {
                    cancelButton.setTextColor(Color.parseColor("#fef4a4"));
                }else{
                    cancelButton.setTextColor(Color.parseColor("#ffffff"));
                }
                break;
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("CardDialog", "onStop");
        // onStop runs when the dialog is dismissed, whether by submit, cancel or Back, so it is
        // the single point where results are reported.
        String id = cardIdInput.getText().toString().trim();
        String ps = cardPsInput.getText().toString().trim();
        if (resultListener != null) {
            // For example, id "123" and password "  abc " closed by submit report ("123", "abc",
            // true). After cancel or Back the last argument is false.
            resultListener.onResult(id, ps, submitPressed);
        }
        // Fields and the touch flag are cleared after reporting, so the next show starts afresh.
        cardIdInput.setText("");
        cardPsInput.setText("");
        suppressClick = false;
    }

    @Override
    public void onBackPressed() {
        // Clears the flag before the default handling cancels and dismisses the dialog, so onStop
        // reports isSubmit as false.
        submitPressed = false;
        super.onBackPressed();
    }

    /**
     * Only one listener is held. A later call replaces it, and null stops reporting.
     */
    public void setOnResultListener(OnResultListener listener) {
        resultListener = listener;
    }

    public interface OnResultListener {
        void onResult(String id, String ps, boolean isSubmit);
    }
}

package com.galroro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rendara.utils.AppAdapter;
import com.utils.AppMain;
import com.utils.AppPreferences;
import com.utils.CardInputDialog;
import com.utils.DownloadUpdateDialog;
import com.utils.ExitDialog;
import com.views.PayDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * The screens as the app starts them, against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private BackendServer backend;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The store is destroyed and the back end reset before the activity is built, because
        // onCreate starts activation at once.
        AppAdapter.getInstance(RuntimeEnvironment.getApplication()).destroy();
        backend = BackendServer.get();
        backend.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Runs the main looper until the condition holds; the library calls in from its threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The title text: the second view of the login_ui merge. */
    private String title() {
        return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1)).getText().toString();
    }

    private ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    private static Dialog payDialog() {
        // All shown dialogs are searched, not only the latest one, because the pay dialog can sit
        // under a card dialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof PayDialog && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    /** Pay dialog -> card dialog -> submit, with the given card. */
    private void enterCard(String number, String password) throws InterruptedException {
        waitFor(() -> payDialog() != null);
        // Clicking pay_input gives the pay dialog's result, and showPay answers it by opening the
        // card dialog, which is then the latest dialog.
        payDialog().findViewById(R.id.pay_input).performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card instanceof CardInputDialog);
        ((EditText) card.findViewById(R.id.card_id_input)).setText(number);
        ((EditText) card.findViewById(R.id.card_ps_input)).setText(password);
        card.findViewById(R.id.card_input_submit).performClick();
    }

    private void logIn() throws InterruptedException {
        backend.addCard("card-9", "pw-9");
        enterCard("card-9", "pw-9");
        // Login counts as done once the channel list has an adapter. onChalList sets it only after
        // a successful activation and scan.
        waitFor(() -> list(R.id.chal_list).getAdapter() != null);
    }

    @Test
    public void unpaidDeviceGetsThePayDialogWithItsId() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayDialog);
        // The title shows the library's failure message. The test only checks that the message
        // contains 10016.
        assertTrue(title(), title().contains("10016"));
        TextView id = ShadowDialog.getLatestDialog().findViewById(R.id.pay_id);
        assertTrue(id.getText().toString().startsWith("Your ID: "));
    }

    @Test
    public void emptyOrBadCardLeavesDeviceUnpaid() throws Exception {
        // Empty fields fail inside MainActivity with no request, so the title is checked at once.
        // A bad card needs the back end's answer, so that case is waited for.
        enterCard("", "");
        assertEquals(activity.getString(R.string.pay_fail), title());
        enterCard("no-card", "x");
        waitFor(() -> title().equals(activity.getString(R.string.pay_fail)) && !activity.acter.isLogin());

        // Back after an earlier submit reports a cancel
        List<Boolean> submits = new ArrayList<>();
        CardInputDialog card = new CardInputDialog(activity, R.style.DialogTheme);
        card.setOnResultListener((id, ps, isSubmit) -> submits.add(isSubmit));
        card.show();
        card.findViewById(R.id.card_input_submit).performClick();
        card.show();
        card.onBackPressed();
        // Submit and then back give true and then false, one result for each close.
        assertEquals(List.of(true, false), submits);

        // after a touch on submit, the next show still takes a key's click on cancel
        card.show();
        card.findViewById(R.id.card_input_submit).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        card.show();
        card.findViewById(R.id.card_input_cancel).performClick();
        // The touch on submit reports true, and the cancel click after the next show reports
        // false.
        assertEquals(List.of(true, false, true, false), submits);
    }

    private static MotionEvent touch(int action) {
        // A one-pointer event at (1,1), with down time and event time 0.
        return MotionEvent.obtain(0, 0, action, 1, 1, 0);
    }

    @Test
    public void payPressHeldStillGivesOneResult() throws Exception {
        waitFor(() -> payDialog() != null);
        List<Boolean> results = new ArrayList<>();
        ((PayDialog) payDialog()).setOnResultListener(results::add);
        View pay = payDialog().findViewById(R.id.pay_input);
        // A press held 600 ms before its release must report exactly one result.
        pay.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        Thread.sleep(600);
        pay.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), results);
    }

    @Test
    public void goodCardLogsInAndShowsTheLists() throws Exception {
        logIn();
        assertTrue(activity.acter.isLogin());
        assertEquals(7, list(R.id.kind_list).getAdapter().getCount());
        assertEquals(4, list(R.id.chal_list).getAdapter().getCount());
    }

    @Test
    public void chosenChannelPlaysIsSavedAndRestored() throws Exception {
        logIn();
        ListView chals = list(R.id.chal_list);
        // Row 1 of the All kind is News Two. Choosing it saves the kind and channel id and shows
        // that row's play tag.
        chals.performItemClick(null, 1, 1);
        AppAdapter prefs = AppAdapter.getInstance(activity);
        assertEquals("All", prefs.getStr(AppMain.CURKIND));
        assertEquals("News Two", prefs.getStr(AppMain.CURCHAL));
        View row = chals.getAdapter().getView(1, null, chals);
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgPlayTag).getVisibility());

        ListView kinds = list(R.id.kind_list);
        // Kind 6 is Decoder. Its row 1 turns MediaCodec off, and row 0 turns it on.
        kinds.performItemClick(null, 6, 6);
        chals.performItemClick(null, 1, 1);
        assertFalse(AppPreferences.getInstance().isUsingMediaCodec());
        chals.performItemClick(null, 0, 0);
        assertTrue(AppPreferences.getInstance().isUsingMediaCodec());

        controller.pause().stop().destroy();
        // curChal is cleared, so its return after the restart can only come from the saved choice.
        AppMain.curChal = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> AppMain.curChal != null);
        assertEquals("News Two", AppMain.curChal.getChannelId());
    }

    @Test
    public void noticeScrollsAndUpdateDialogInstalls() throws Exception {
        logIn();
        // The scroll text view exists only after the first notice has inflated the stub.
        waitFor(() -> activity.findViewById(R.id.scroll_text) != null
                && ((TextView) activity.findViewById(R.id.scroll_text)).getText().toString().contains("Welcome to the TV box"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadUpdateDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.download_update_install).performClick();
        // The install click starts an ACTION_VIEW intent for an APK whose URI goes through the
        // file provider's authority.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("ulife.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void backAsksThenExits() throws Exception {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitDialog);
        // Back inside the exit dialog closes it without finishing the activity. Only exit_confirm
        // finishes it.
        exit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.exit_confirm).performClick();
        assertTrue(activity.isFinishing());
    }
}

package com.galroro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/**
 * The app's start (README): starts the back-end stand-in, launches MainActivity under Robolectric
 * and prints what the screen shows as it changes, for 20 seconds. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        System.out.println("back-end stand-in on " + BackendServer.get().base());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String shown = "";
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            // Idling the main looper runs the callbacks the library has posted, before the screen
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Child 1 of the content view is the title text.
            String now = "title: " + ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1)).getText()
                    + "\nkinds: " + items((ListView) activity.findViewById(R.id.kind_list))
                    + "\nchannels: " + items((ListView) activity.findViewById(R.id.chal_list))
                    + "\ndialog: " + dialog();
            if (!now.equals(shown)) {
                System.out.println(now + "\n");
                shown = now;
            }
        }
        controller.pause().stop().destroy();
    }

    private static String items(ListView list) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        // A list with no adapter yet prints nothing. Each row is either a TextView itself or holds
        // one with id channelName.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            sb.append(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.channelName))).getText()).append(" | ");
        }
        return sb.toString();
    }

    private static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is reported. A dismissed one shows as none.
        return d == null || !d.isShowing() ? "none" : d.getClass().getSimpleName();
    }
}

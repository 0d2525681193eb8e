package com.rendara.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.rendara.callback.SpeedListener;
import com.rendara.callback.TokenListener;
import com.rendara.utils.AppAdapter;
import com.rendara.utils.Utils;
import com.rendara.utils.VAL;
import com.selvarel.ExActCls;
import com.selvarel.interfaces.OnExActListener;
import com.utils.AppMain;
import com.utils.Channel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/**
 * The device library's calls through ExActCls, as the app joins it, against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationManagerTest {
    static final String HOST = "http://127.0.0.1:18080/api/endpoint";
    private Application app;
    private BackendServer backend;
    private ExActCls acter;
    private final Events events = new Events();

    /** Records each listener call as {name, args...}; await returns each name's calls in order. */
    static class Events implements OnExActListener, TokenListener, SpeedListener {
        final List<Object[]> list = new ArrayList<>();
        /**
         * For each name, the list position just past the last call returned, so each await moves
         * forward and never returns the same call twice.
         */
        final Map<String, Integer> seen = new HashMap<>();

        synchronized void add(Object... e) {
            list.add(e);
            // Wakes an await that is waiting for more calls.
            notifyAll();
        }

        synchronized Object[] await(String name) throws InterruptedException {
            long end = System.currentTimeMillis() + 30000;
            // The scan starts at the name's saved position. Calls of other names are passed over
            // but stay in the list for their own awaits. For example, with act, token, act
            // recorded, the first await("act") returns index 0 and saves 1, and the next returns
            // index 2 and saves 3.
            for (int i = seen.getOrDefault(name, 0); System.currentTimeMillis() < end; ) {
                if (i < list.size()) {
                    if (list.get(i++)[0].equals(name)) {
                        seen.put(name, i);
                        return list.get(i - 1);
                    }
                } else {
                    // wait releases the lock so that add can append. The 200 ms cap makes the loop
                    // recheck the 30 s deadline.
                    wait(200);
                }
            }
            throw new AssertionError("no " + name);
        }

        @Override public void onChalList() { add("chalList"); }
        /**
         * info and img are stored as clones, and the token map as a copy, each taken at call time.
         */
        @Override public void onInfo(SparseArray<String> info, SparseIntArray t) { add("info", info.clone()); }
        @Override public void onAct(boolean ok, String msg) { add("act", ok, msg); }
        @Override public void onImg(SparseArray<String> img) { add("img", img.clone()); }
        @Override public void onPay(boolean ok, String msg) { add("pay", ok); }
        @Override public void onUpdate(File f, String md5) { add("update", f); }
        @Override public void onToken(Map<String, String> m) { add("token", new HashMap<>(m)); }
        @Override public void onSpeed(String s) { add("speed", s); }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppAdapter.getInstance(app).destroy();
        backend = BackendServer.get();
        backend.reset();
        acter = start(HOST, events);
    }

    @After
    public void tearDown() {
        acter.release();
    }

    /**
     * init gets the values in the order MainActivity reads its meta-data: host, app_id, app_key,
     * package name, conf_name, provider and net_gate, then a flag and the OEM device type. The
     * listeners are set before actDev(false), so the first result is recorded.
     */
    static ExActCls start(String host, Events events) {
        ExActCls a = new ExActCls();
        a.init(RuntimeEnvironment.getApplication(), host, "galroro", "tvbox-key", "com.galroro", ".galroro.conf",
                "ulife.fileprovider", "netGate", false, VAL.TYPE_DEV_OEM);
        a.setOnActListener(events);
        a.setOnTokenListener(events);
        a.setOnSpeedListener(events);
        a.actDev(false);
        return a;
    }

    /** Pays for the device, once it has been found unpaid, with a card of the test's own and logs in. */
    private void payAndLogin() throws Exception {
        // Waits for the first activation's result before paying.
        events.await("act");
        login();
    }

    /** Waits, 5 s at most, for the activation task to finish: onAct comes before it clears acting. */
    private void waitUntilIdle() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; acter.acting && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
    }

    private void login() throws Exception {
        backend.addCard("card-1", "pw-1");
        acter.pay("card-1", "pw-1");
        // Each await takes the next pay or act event after those already read, so these are this
        // login's results.
        assertTrue((Boolean) events.await("pay")[1]);
        acter.actDev(true);
        assertTrue((Boolean) events.await("act")[1]);
    }

    @Test
    public void unpaidDeviceNeedsPayThenLogsInAndCachesCredentials() throws Exception {
        Object[] act = events.await("act");
        assertFalse((Boolean) act[1]);
        assertTrue(acter.isNeedPay());
        // The failure message carries the device's cliMac and the code 10016.
        assertTrue(((String) act[2]).contains(acter.cliMac));
        assertTrue(((String) act[2]).contains("10016"));

        login();
        assertTrue(acter.isLogin());
        Map<?, ?> token = (Map<?, ?>) events.await("token")[1];
        // The token's first header value is the client id.
        assertEquals(acter.cliID, token.get(VAL.HEADER_KEYS[0]));
        File conf = new File(Utils.getRootPath(app), ".galroro.conf");
        // After login, a marker file named by Utils.enF of the credentials path exists beside it,
        // and method 1-1-2 was called exactly once.
        assertTrue(new File(Utils.getRootPath(app), "." + Utils.enF(conf.getPath())).exists());
        assertEquals(1, backend.calls("1-1-2"));

        ExActCls second = new ExActCls();
        second.init(app, HOST, "galroro", "tvbox-key", "com.galroro", ".galroro.conf", "ulife.fileprovider", "netGate", false, VAL.TYPE_DEV_OEM);
        // A new session that has not activated reads back the same cached id and password.
        assertTrue(second.readUserInfo());
        assertEquals(acter.cliID, second.cliID);
        assertEquals(acter.cliPS, second.cliPS);

        // a changed credentials file no longer matches its marker files
        try (FileWriter w = new FileWriter(conf, true)) {
            w.write("x");
        }
        // The file is appended to and its time set to 1000 ms, so both its content and its time
        // differ from what the markers hold.
        conf.setLastModified(1000L);
        assertFalse(second.readUserInfo());

        // a second login's timestamp marker alone lets the credentials be read
        waitUntilIdle();
        acter.actDev(true);
        assertTrue((Boolean) events.await("act")[1]);
        new File(Utils.getRootPath(app), "." + Utils.enF(conf.getPath())).delete();
        assertTrue(second.readUserInfo());
        second.release();
    }

    @Test
    public void badCardIsRefusedAndGoodCardPays() throws Exception {
        events.await("act");
        acter.pay("nobody", "nothing");
        // A refused card gives pay false, and a card added afterwards pays. Each await reads the
        // next pay event.
        assertFalse((Boolean) events.await("pay")[1]);
        backend.addCard("card-2", "pw-2");
        acter.pay("card-2", "pw-2");
        assertTrue((Boolean) events.await("pay")[1]);
    }

    @Test
    public void channelListFillsKindsWithFavouritesPayAndDecoder() throws Exception {
        // The saved favourites hold one channel the back end serves and one name it does not
        // serve.
        AppAdapter.getInstance(app).saveObj(AppMain.FAVLIST, new ArrayList<>(Arrays.asList("Sport One", "Gone")));
        payAndLogin();
        acter.scanChalList();
        events.await("chalList");
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < AppMain.kindKeys.size(); i++) {
            names.add(AppMain.kindKeys.get(i).getName());
        }
        // Favourites, Recharge and Decoder come after the content kinds.
        assertEquals(Arrays.asList("All", "News", "Sport", "Movies", "Favourites", "Recharge", "Decoder"), names);
        assertEquals(4, AppMain.kindVals.get("All").size());
        assertEquals("Sport One", AppMain.kindVals.get("Favourites").get(0).getChannelId());
        // After the scan, the saved favourites keep only the channel that exists.
        assertEquals(Arrays.asList("Sport One"), AppAdapter.getInstance(app).getObj(AppMain.FAVLIST));
        Channel ch = AppMain.kindVals.get("News").get(1);
        assertEquals(backend.base() + "/live/news2.ts", ch.getGroup());
        // The decoder kind holds two entries, the hardware and software choices that MainActivity
        // acts on.
        assertEquals(2, AppMain.kindVals.get("Decoder").size());
    }

    @Test
    public void channelListComesThroughAHostWithoutTheApiPath() throws Exception {
        events.await("act");
        acter.release();
        // Same port, but with /endpoint in place of /api/endpoint, and the channel list still
        // arrives.
        acter = start("http://127.0.0.1:18080/endpoint", events);
        payAndLogin();
        acter.scanChalList();
        events.await("chalList");
        assertEquals(4, AppMain.kindVals.get("All").size());
    }

    @Test
    public void heartbeatRefreshesTokenBringsNoticesImagesAndUpdate() throws Exception {
        payAndLogin();
        Map<?, ?> loginToken = (Map<?, ?>) events.await("token")[1];
        // The second token event comes after the login one and must carry a different second
        // header value.
        Map<?, ?> heartToken = (Map<?, ?>) events.await("token")[1];
        assertNotEquals(loginToken.get(VAL.HEADER_KEYS[1]), heartToken.get(VAL.HEADER_KEYS[1]));
        SparseArray<?> imgs = (SparseArray<?>) events.await("img")[1];
        assertEquals(backend.base() + "/img/banner1.png", imgs.get(0));
        SparseArray<?> notices = (SparseArray<?>) events.await("info")[1];
        assertEquals("Welcome to the TV box", notices.get(0));
        File apk = (File) events.await("update")[1];
        // The update file has the same length as target/app-res.apk.
        assertEquals(new File("target/app-res.apk").length(), apk.length());
    }

    @Test
    public void expiredTokenStartsNewActivation() throws Exception {
        backend.tokenLife = 2;
        payAndLogin();
        int activations = backend.calls("1-1-1");
        backend.expireTokens();
        long end = System.currentTimeMillis() + 20000;
        // With tokenLife 2 and the tokens expired, the count of 1-1-1 calls must rise within 20 s.
        while (backend.calls("1-1-1") == activations && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(backend.calls("1-1-1") > activations);
    }

    @Test
    public void deadHostFallsBackToSavedHostsOnceTheNetworkIsBack() throws Exception {
        payAndLogin();
        // After login, the saved host list holds only the working base.
        assertEquals(Arrays.asList(backend.base()), AppAdapter.getInstance(app).getHost());
        acter.release();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager net = shadowOf(cm);
        NetworkInfo up = cm.getActiveNetworkInfo();
        // With no active network, the session on port 9 cannot get through. Once the network is
        // restored, actDev(false) succeeds, which the test name credits to a saved host.
        net.setActiveNetworkInfo(null);
        Events later = new Events();
        acter = start("http://127.0.0.1:9/api/endpoint", later);
        waitUntilIdle();
        net.setActiveNetworkInfo(up);
        acter.actDev(false);
        assertTrue((Boolean) later.await("act")[1]);
    }

    @Test
    public void speedIsReportedFromTrafficCount() throws Exception {
        // Starting from 0 bytes, reports may be empty. After 300 KB a report ends in KB/S, and at
        // Integer.MAX_VALUE bytes in MB/S.
        ShadowTrafficStats.setTotalRxBytes(0);
        acter.startUpdateSpeed();
        events.await("speed");
        ShadowTrafficStats.setTotalRxBytes(300 * 1024);
        String speed;
        // Empty reports are skipped until one carries a value.
        while ((speed = (String) events.await("speed")[1]).isEmpty()) {
        }
        assertTrue(speed, speed.endsWith("KB/S"));
        ShadowTrafficStats.setTotalRxBytes(Integer.MAX_VALUE);
        while (!(speed = (String) events.await("speed")[1]).endsWith("MB/S")) {
        }
        acter.stopUpdateSpeed();
        // The first 1.5 s lets any report in flight land. After that, no event may be added during
        // the second 1.5 s.
        Thread.sleep(1500);
        int reported = events.list.size();
        Thread.sleep(1500);
        assertEquals(reported, events.list.size());
    }

    @Test
    public void othMethodReturnsTheBackEndAnswer() throws Exception {
        payAndLogin();
        // The raw answer of method 1-1-4 includes the channel News One. An unknown method gives an
        // answer containing 10002.
        String val = acter.getOthMethodVal("1-1-4");
        assertTrue(val, val.contains("\"name\":\"News One\""));
        assertTrue(acter.getOthMethodVal("9-9-9").contains("10002"));
    }
}

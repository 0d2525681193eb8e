/*
 * Checks helpers in the utils package under Robolectric: host rotation in the HostUtil singleton,
 * OKHttpUtils against the loopback BackendServer, AppAdapter storage, and the file, MD5, key,
 * device id, message, metadata and density helpers. HostUtil and AppAdapter are process-wide
 * singletons, so the tests reset, release or destroy them to begin from a known state. The network
 * test needs BackendServer running and the built apk file present in target.
 */
package com.rendara.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galroro.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hostUtilRotatesApiAndDataHostsWithoutDuplicates() {
        HostUtil hosts = HostUtil.Ins();
        // "/data" is not taken as an api host, and the repeated "/api" url is ignored; the index
        // form inserts at the front, so c comes first.
        hosts.addApiHost("http://a/api");
        hosts.addApiHost("http://b/data");
        hosts.addApiHost("http://a/api");
        hosts.addApiHost(0, "http://c/api");
        assertEquals(Arrays.asList("http://c/api", "http://a/api"), hosts.getApiHosts());
        assertEquals("http://c/api", hosts.getCurApiHost());
        hosts.switchNextApiHost();
        assertEquals("http://a/api", hosts.getCurApiHost());
        // Switching twice over two api hosts wraps back to c.
        hosts.switchNextApiHost();
        assertEquals("http://c/api", hosts.getCurApiHost());

        hosts.addDataHost("http://d");
        // The repeated d is ignored, so with two data hosts two switches land back on d.
        hosts.addDataHost("http://d");
        hosts.addDataHost("http://e");
        assertEquals("http://d", hosts.getCurDataHost());
        hosts.switchNextDataHost();
        hosts.switchNextDataHost();
        assertEquals("http://d", hosts.getCurDataHost());

        // reset empties the lists, and the current hosts then come from what is added next.
        hosts.reset();
        assertTrue(hosts.getApiHosts().isEmpty());
        // the rotation starts anew on what is added after a reset
        hosts.addApiHost("http://f/api");
        hosts.addDataHost("http://g");
        assertEquals("http://f/api", hosts.getCurApiHost());
        assertEquals("http://g", hosts.getCurDataHost());
        hosts.switchNextApiHost();
        hosts.switchNextDataHost();
        assertEquals("http://f/api", hosts.getCurApiHost());
        assertEquals("http://g", hosts.getCurDataHost());
        // release drops the singleton, so Ins builds a new instance that has no current api host.
        hosts.release();
        assertNotSame(hosts, HostUtil.Ins());
        assertNull(HostUtil.Ins().getCurApiHost());
        // Released again so later tests get a fresh instance.
        HostUtil.Ins().release();
    }

    @Test
    public void okHttpUtilsFetchesFromLoopbackAndGivesNullOnDeadHost() throws Exception {
        String base = BackendServer.get().base();
        // The reply is JSON from the local server; the check only needs 10001 to appear in it.
        String reply = OKHttpUtils.getIns().getJsonUrlStr(base + "/api/endpoint", "{\"method\":\"1-1-1\",\"system\":{}}");
        assertTrue(reply, reply.contains("10001"));
        byte[] apk = Files.readAllBytes(new File("target/app-res.apk").toPath());
        // The served file is a zip archive, so its text starts with the zip signature "PK".
        assertTrue(OKHttpUtils.getIns().getUrlStr(base + "/download/update.apk").startsWith("PK"));
        ResponseBody body = OKHttpUtils.getIns().getUrlBoby(base + "/download/update.apk");
        // The body is returned unread; its length must equal the file's, and closing it frees the
        // connection.
        assertEquals(apk.length, body.contentLength());
        body.close();
        // A loopback port with nothing listening gives null from both calls instead of an
        // exception.
        assertNull(OKHttpUtils.getIns().getUrlStr("http://127.0.0.1:9/"));
        assertNull(OKHttpUtils.getIns().getJsonUrlStr("http://127.0.0.1:9/", "{}"));
    }

    @Test
    public void appAdapterStoresEachKindAndStartsAnewAfterDestroy() {
        AppAdapter.getInstance(app).destroy();
        AppAdapter a = AppAdapter.getInstance(app);
        a.saveStr("s", "v");
        // Saving an empty value is ignored, so "v" stays; an empty key reads as null, and a
        // missing int or long reads as -1.
        a.saveStr("s", "");
        assertEquals("v", a.getStr("s"));
        assertNull(a.getStr(""));
        assertEquals(-1, a.getInt("i"));
        a.saveInt("i", 7);
        assertEquals(7, a.getInt("i"));
        a.saveLong("l", 1L << 40);
        assertEquals(1L << 40, a.getLong("l"));
        assertEquals(-1L, a.getLong(""));
        // A list of strings is stored and read back equal; a plain Object is refused, and nothing
        // is stored under its key.
        assertTrue(a.saveObj("o", new ArrayList<>(Arrays.asList("x", "y"))));
        assertEquals(Arrays.asList("x", "y"), a.getObj("o"));
        assertFalse(a.saveObj("o2", new Object()));
        assertNull(a.getObj("o2"));
        a.saveHost(Arrays.asList("http://h1", "http://h2"));
        assertEquals(Arrays.asList("http://h1", "http://h2"), a.getHost());
        // Saving an empty list replaces the saved hosts.
        a.saveHost(new ArrayList<>());
        assertTrue(a.getHost().isEmpty());
        a.remove("s");
        assertFalse(a.keyExists("s"));

        // destroy drops only the instance, so the new adapter still reads the 7 saved before.
        a.destroy();
        AppAdapter b = AppAdapter.getInstance(app);
        assertNotSame(a, b);
        assertEquals(7, b.getInt("i"));
    }

    @Test
    public void utilsHelpers() throws Exception {
        Utils.saveDataToSD(app, "data.txt", "abc");
        File f = new File(Utils.getRootPath(app), "data.txt");
        assertEquals("abc", new String(Files.readAllBytes(f.toPath())));
        // enF hashes the file's contents, giving the same digest as str2MD5("abc"); a missing file
        // gives null.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.enF(f.getPath()));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new MD5Utils().str2MD5("abc"));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", new MD5Utils().str2MD5("a"));
        assertNull(Utils.enF(new File(f.getParent(), "none").getPath()));

        // "usertoken" is a needed key; null and "UserID" are not.
        assertTrue(Utils.isNeedKey("usertoken", VAL.HEADER_KEYS));
        assertFalse(Utils.isNeedKey(null, VAL.HEADER_KEYS));
        assertFalse(Utils.isNeedKey("UserID", VAL.HEADER_KEYS));

        String oem = Utils.getOemID(app);
        // getOemID gives an upper-case colon-separated address or null; getDevID gives two
        // lower-case addresses joined together.
        assertTrue(oem == null || oem.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertTrue(Utils.getDevID(app).matches("([0-9a-f]{2}:){5}[0-9a-f]{2}([0-9a-f]{2}:){5}[0-9a-f]{2}"));

        List<Integer> got = new ArrayList<>();
        // The handler records each message's what and reports it as handled.
        Handler handler = new Handler(Looper.getMainLooper(), m -> got.add(m.what) || true);
        Bundle bundle = new Bundle();
        Utils.sendMsg(handler, bundle, 1, 1000);
        Utils.sendMsg(handler, 1, 2000);
        Utils.sendMsg(handler, 2);
        Utils.removeMsg(handler, 2);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // Two messages with what 1 were posted, yet only one arrives within three seconds, and
        // what 2 is removed before it is delivered.
        assertEquals(Arrays.asList(1), got);

        Activity main = Robolectric.buildActivity(MainActivity.class).get();
        // Reads the activity's manifest meta-data; an absent name gives null.
        assertEquals("http://127.0.0.1:18080/api/endpoint", Utils.getActMeta(main, "host"));
        assertNull(Utils.getActMeta(main, "none"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dpAndPixelsUseTheDensity() {
        // At xhdpi the density is 2, so 10 dp is 20 px and 10 px is 5 dp.
        assertEquals(20, Utils.convertDpToPixel(10));
        assertEquals(5, Utils.convertPixelsToDp(10));
    }
}

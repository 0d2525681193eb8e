/*
 * Runs the reply parsers on JSON strings: well-formed replies, replies with keys in an unusual
 * order, and replies with nulls or values of the wrong type. setUp drops the cached AppAdapter and
 * builds a fresh ExActCls, whose context, app id, host string, package name and text/image tag the
 * parsers read. Any parse that could spin on odd input goes through ends, which fails the test if
 * the parse has not finished within ten seconds. Several checks read state held outside the
 * parser: fields on act, the hosts saved through AppAdapter, and the static AppMain.kindKeys and
 * kindVals tables.
 */
package com.rendara.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.rendara.utils.AppAdapter;
import com.selvarel.ExActCls;
import com.selvarel.parsers.ChalListParser;
import com.utils.AppMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The rules that the library's calls rest on: the reply parsers' branches and error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    private ExActCls act;

    @Before
    public void setUp() {
        // Drops the cached adapter so that getInstance builds one for this test's application;
        // values written before destroy stay readable, as
        // appAdapterStoresEachKindAndStartsAnewAfterDestroy shows.
        AppAdapter.getInstance(RuntimeEnvironment.getApplication()).destroy();
        act = new ExActCls();
        act.context = RuntimeEnvironment.getApplication();
        // The login test's first host is built from this app id, and its second host is hostStr
        // itself.
        act.appID = "galroro";
        act.hostStr = "http://127.0.0.1:18080/api/endpoint";
        act.appPckName = "com.galroro";
        // HeartParser reads notices and images only under the key named by this tag; entries under
        // "other" are ignored.
        act.txtImgTAG = "netGate";
    }

    /** Runs a parse on a thread of its own: a parse loop that stops advancing fails the test here. */
    private static void ends(Runnable parse) throws InterruptedException {
        Thread t = new Thread(parse);
        // A daemon thread left spinning after a failed check cannot keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
        // join waits at most ten seconds, so a parse that never ends fails the assertion below
        // instead of hanging the run.
        t.join(10000);
        assertFalse("the parse does not end", t.isAlive());
    }

    @Test
    public void actParserTakesCodeAndMsgAnywhereAndStopsAtABadNumber() throws Exception {
        // code and msg are still found after a nested data object; the code is kept as text in
        // slot 0 and msg in slot 1.
        SparseArray<String> out = new ActParser().parse("{\"data\":{\"x\":1},\"code\":10016,\"msg\":\"not paid\"}");
        assertEquals("10016", out.get(0));
        assertEquals("not paid", out.get(1));
        // 1.5 is not a whole number, so slot 0 stays empty while the msg read before it is kept.
        out = new ActParser().parse("{\"msg\":\"m\",\"code\":1.5}");
        assertEquals("m", out.get(1));
        assertNull(out.get(0));
        // Empty input gives an empty array rather than an exception.
        assertEquals(0, new ActParser().parse("").size());
        // a null or true/false under msg or code is passed over
        SparseArray<?>[] odd = new SparseArray[1];
        // The null msg and the boolean code are skipped, and the later duplicate code key supplies
        // 10016.
        ends(() -> odd[0] = new ActParser().parse("{\"msg\":null,\"code\":true,\"code\":10016}"));
        assertEquals("10016", odd[0].get(0));
    }

    @Test
    public void loginParserBuildsHostsFromTheReplyAndRotates() throws Exception {
        LoginParser p = new LoginParser(act);
        p.initData();
        // Before any reply, the list holds two hosts: the one built from appID and act.hostStr.
        assertEquals(2, p.getHostNum());
        // The client block sets the client id, writes token and duration into act.tokenStr and
        // act.expire, and each server host gets the api path appended.
        p.parse("{\"code\":0,\"msg\":\"ok\",\"data\":{\"client\":{\"client_id\":\"7\",\"password\":\"pw\",\"token\":\"t\",\"duration\":\"30\"},"
                + "\"server\":{\"hosts\":[{\"url\":\"http://h1\"},{\"url\":\"http://h2\"}],\"api\":\"/api/endpoint\"}}}");
        assertEquals(0, p.getCode());
        assertEquals("7", p.getCliID());
        assertEquals("t", act.tokenStr);
        assertEquals("30", act.expire);
        assertEquals(Arrays.asList("https://api.galroro.host.example/api/endpoint", act.hostStr,
                "http://h1/api/endpoint", "http://h2/api/endpoint"), p.getHostArr());
        // The adapter keeps the server urls bare, without the api path.
        assertEquals(Arrays.asList("http://h1", "http://h2"), AppAdapter.getInstance(act.context).getHost());
        // Four getHost(true) calls on a four-host list come back to the first entry, so the
        // rotation wraps around.
        p.getHost(true);
        p.getHost(true);
        p.getHost(true);
        assertEquals(p.getHostArr().get(0), p.getHost(true));
        // getNonInnerHost cycles only between the two server hosts and never returns the built-in
        // ones.
        assertEquals("http://h2", p.getNonInnerHost(true));
        assertEquals("http://h1", p.getNonInnerHost(true));

        // the next start's host list has the saved hosts with their api path
        LoginParser next = new LoginParser(act);
        next.initData();
        assertEquals(p.getHostArr(), next.getHostArr());

        // nulls, strings and arrays where objects or strings are wanted are passed over
        ends(() -> p.parse("{\"msg\":null,\"data\":{\"app\":{\"contact\":null},\"client\":{\"client_id\":\"8\",\"password\":\"pw\"},"
                + "\"server\":{\"hosts\":[\"bare\",null,{\"url\":\"http://h3\"}],\"api\":\"/api\"}},\"code\":0}"));
        assertEquals("8", p.getCliID());
        assertEquals("http://h3/api", p.getHostArr().get(2));
        // Wrong types for app, server and client do not stop the later code from being read.
        ends(() -> p.parse("{\"data\":{\"app\":[1],\"server\":null,\"client\":\"x\"},\"code\":10016}"));
        assertEquals(10016, p.getCode());
    }

    /**
     * app is spliced in raw as the members of the app object; token and time go into the client
     * object.
     */
    private static String heart(String token, long time, String app) {
        return "{\"code\":0,\"data\":{\"app\":{" + app + "},\"client\":{\"token\":\"" + token + "\",\"time\":" + time + "}}}";
    }

    @Test
    public void heartParserDurationAndRestartFollowTheToken() {
        HeartParser p = new HeartParser(act);
        // Compared with the 1000 in the token's second field, time 900 leaves 100 and gives
        // 100000, while time 700 leaves 300 but gives only 180000, so the duration is capped.
        p.parse(heart("a-1000-c-d-e", 700, ""));
        assertFalse(p.isRestart());
        assertEquals(180000, p.getDuration());
        p.parse(heart("a-1000-c-d-e", 900, ""));
        assertEquals(100000, p.getDuration());
        // A time past the token's 1000 sets restart, and it stays set until setRestart(false)
        // clears it.
        p.parse(heart("a-1000-c-d-e", 1001, ""));
        assertTrue(p.isRestart());
        p.setRestart(false);
        // A token with too few fields sets no restart and leaves the duration at its previous
        // 100000.
        p.parse(heart("a-5-c", 10, ""));
        assertFalse(p.isRestart());
        assertEquals(100000, p.getDuration());
    }

    @Test
    public void heartParserFlagsOnlyNewNoticesImagesAndVersions() {
        HeartParser p = new HeartParser(act);
        // Entries with an empty txt or an empty image string are dropped, so one notice and one
        // image remain; the time string "5" becomes the int 5.
        String app = "\"notice\":{\"netGate\":[{\"time\":\"5\",\"txt\":\"n1\"},{\"txt\":\"\"}],\"other\":[{\"txt\":\"x\"}]},"
                + "\"img\":{\"netGate\":[\"i1\",\"\"]},\"upgrade_version\":\"3\",\"upgrade_url\":\"/u.apk\"";
        p.parse(heart("a-1000-c-d-e", 700, app));
        assertTrue(p.isUpdateNotice());
        assertEquals(1, p.getNoticeArr().size());
        assertEquals(5, p.getNoticeTimeArr().get(0));
        assertTrue(p.isUpdateImg());
        assertEquals(1, p.getImgArr().size());
        assertTrue(p.isUpdateApp());
        assertEquals("/u.apk", p.getUpdateStr());

        p.resetUpdateNotice();
        p.setUpdateApp(false);
        // After the flags are cleared, the same notices and images are not flagged again, and with
        // the version still "3" the new url is ignored.
        p.parse(heart("a-1000-c-d-e", 700, app.replace("/u.apk", "/v.apk")));
        assertFalse(p.isUpdateNotice());
        assertFalse(p.isUpdateImg());
        assertFalse(p.isUpdateApp());
        assertEquals("/u.apk", p.getUpdateStr());

        // the url counts only after a changed version in the same object
        p.parse(heart("a-1000-c-d-e", 700, "\"upgrade_url\":\"/w.apk\",\"upgrade_version\":\"4\""));
        assertEquals("/u.apk", p.getUpdateStr());
    }

    @Test
    public void heartParserReadsNumbersAndStringsAndPassesOverNulls() throws Exception {
        HeartParser p = new HeartParser(act);
        // Numbers are accepted where strings appear elsewhere (version 3, notice time 5), and the
        // client time is accepted as the string "700".
        ends(() -> p.parse("{\"msg\":null,\"data\":{\"server\":{\"a\":1},\"app\":{\"contact\":null,\"upgrade_version\":3,\"upgrade_url\":\"/u.apk\","
                + "\"notice\":{\"netGate\":[{\"time\":5,\"txt\":\"n1\"}]}},\"client\":{\"time\":\"700\",\"token\":\"a-1000-c-d-e\"}},\"code\":0}"));
        assertEquals(0, p.getCode());
        assertTrue(p.isUpdateApp());
        assertEquals("/u.apk", p.getUpdateStr());
        assertEquals(5, p.getNoticeTimeArr().get(0));
        assertEquals(180000, p.getDuration());
        // A null token does not stop the code from being read.
        ends(() -> p.parse("{\"data\":{\"client\":{\"token\":null}},\"code\":10004}"));
        assertEquals(10004, p.getCode());
        // A null data object still leaves the code read.
        ends(() -> p.parse("{\"data\":null,\"code\":0}"));
        assertEquals(0, p.getCode());
    }

    @Test
    public void payParserReadsDaysOnlyAfterCodeZero() {
        PayParser p = new PayParser();
        // recharge_days is taken here because code 0 comes before data.
        p.parse("{\"code\":0,\"msg\":\"Recharge successful\",\"data\":{\"client\":{\"recharge_days\":\"30\"}}}");
        assertEquals("Recharge successful", p.getMsg());
        assertEquals("30", p.getRechargeDays());
        p = new PayParser();
        // code comes after data, so the days were never read.
        p.parse("{\"data\":{\"client\":{\"recharge_days\":\"30\"}},\"code\":0}");
        assertNull(p.getRechargeDays());
        // Null input leaves msg null and throws nothing.
        p.parse(null);
        assertNull(p.getMsg());
    }

    @Test
    public void chalListParserKeepsOnlyAllForAnEmptyListAndDropsTablesOnError() throws Exception {
        ChalListParser p = new ChalListParser(act);
        // An empty channel list leaves one category key and a channel total of 0.
        p.parse("{\"code\":0,\"data\":[]}", "");
        assertEquals(1, AppMain.kindKeys.size());
        assertEquals(0, act.getChalTotalNum());
        // One channel in one category gives five keys, and the first channel in News is numbered
        // 1.
        new ChalListParser(act).parse("{\"data\":[{\"category\":\"News\",\"name\":\"N1\",\"url\":\"u\"}]}", "");
        assertEquals(5, AppMain.kindKeys.size());
        assertEquals(1, AppMain.kindVals.get("News").get(0).getNumber());
        // a null data, or a channel with a null field, is passed over
        ends(() -> new ChalListParser(act).parse("{\"data\":null}", ""));
        assertEquals(1, AppMain.kindKeys.size());
        // The channel with a null category is skipped, so only N1 is counted and kept.
        ends(() -> new ChalListParser(act).parse("{\"data\":[{\"category\":null,\"name\":\"X\"},{\"category\":\"News\",\"name\":\"N1\",\"url\":\"u\"}]}", ""));
        assertEquals(1, act.getChalTotalNum());
        assertEquals("N1", AppMain.kindVals.get("News").get(0).getChannelId());
        // A top-level array is the error path, and it sets both static tables to null.
        new ChalListParser(act).parse("[1]", "");
        assertNull(AppMain.kindKeys);
        assertNull(AppMain.kindVals);
    }
}

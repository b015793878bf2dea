/*
 * Exercises MainActivity under Robolectric by starting it, driving its WebView client, its
 * "PairingBridge" object and its UDP listener, and then checking the JavaScript evaluated in the
 * WebView, the shared preferences and the started intents. Each test starts the activity through
 * start(), which records the controller so that destroyAll tears it down afterwards. Heartbeat
 * tests send real datagrams on loopback and treat a task queued on the paused main looper as the
 * sign that the listener answered, then idle the looper to run it. apkComment must run before
 * start(), because it points the application's sourceDir at a zip whose comment carries the
 * embedded code.
 */
package com.school.morningexercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The url the activity is expected to load at start, also passed to onPageFinished when a test
     * simulates the page load.
     */
    private static final String PAGE = "file:///android_asset/www/broadcast.html";
    /**
     * The UDP port the activity's listener binds; destroyFreesPortLockAndCallback binds it itself
     * to prove the listener released it.
     */
    private static final int PORT = 39518;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Without this teardown, one test's listener thread and bound port could outlive it and make
     * the next test's heartbeat or bind fail.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @After
    public void destroyAll() {
        // destroyFreesPortLockAndCallback builds its controller without start(), so destroy is
        // never called twice on it.
        for (ActivityController<MainActivity> c : started) c.pause().stop().destroy();
    }

    private MainActivity start() {
        // setup() runs create, start and resume, so the WebView, bridge, Wi-Fi lock and listener
        // exist when this returns.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(c);
        return c.get();
    }

    private static WebView webView(MainActivity a) {
        return (WebView) a.findViewById(R.id.webview);
    }

    private static String lastJs(MainActivity a) {
        // Gives null while nothing has been evaluated, which
        // malformedEmbeddedCodeAndUserChannelAreLeftAlone relies on.
        return shadowOf(webView(a)).getLastEvaluatedJavascript();
    }

    private static SharedPreferences prefs() {
        // Must match the file name and mode the activity uses, since tests both seed it and read
        // it back.
        return RuntimeEnvironment.getApplication().getSharedPreferences("morning_exercise_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Matches by name only and takes the first public method found, so the arguments must fit that
     * method; no args calls a getter.
     */
    private static Object bridge(MainActivity a, String method, Object... args) throws Exception {
        Object b = shadowOf(webView(a)).getJavascriptInterface("PairingBridge");
        for (Method m : b.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // Lets the call go through even if the bridge's declaring class is not accessible
                // from this class.
                m.setAccessible(true);
                return m.invoke(b, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Sends the datagrams on loopback until the listener has posted its first answer to the main thread. */
    private static void heartbeat(String... msgs) throws Exception {
        // The main looper stays idle until the listener posts something, so isIdle() tells whether
        // a datagram has been handled yet.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        try (DatagramSocket s = new DatagramSocket()) {
            // Resends the whole batch every 100 ms for up to 100 rounds, about 10 s, because a
            // datagram can be lost or arrive before the listener has bound.
            for (int i = 0; i < 100 && main.isIdle(); i++) {
                for (String m : msgs) {
                    byte[] b = m.getBytes("UTF-8");
                    s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), PORT));
                }
                Thread.sleep(100);
            }
        }
        // Fails after about 10 s of sending if nothing was posted.
        assertTrue("the listener answered no heartbeat", !main.isIdle());
    }

    private void apkComment(String comment) throws Exception {
        // An empty file inside the rule's folder, deleted after the test.
        File apk = tmp.newFile();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
            // A zip with no entries still writes an end record holding this comment.
            z.setComment(comment);
        }
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
    }

    @Test
    public void startShowsBundledPageWithBridge() throws Exception {
        MainActivity a = start();
        Intent launch = a.getPackageManager().getLaunchIntentForPackage("com.school.morningexercise");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(PAGE, shadowOf(webView(a)).getLastLoadedUrl());
        assertNotNull(shadowOf(webView(a)).getJavascriptInterface("PairingBridge"));
        try (InputStream page = a.getAssets().open("www/broadcast.html")) {
            assertTrue(page.read() > 0);
        }
    }

    @Test
    public void heartbeatHandsDesktopAndCodeToPage() throws Exception {
        MainActivity a = start();
        WifiManager wm = (WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // One lock is held while the activity runs; destroyFreesPortLockAndCallback expects zero
        // after destroy.
        assertEquals(1, shadowOf(wm).getActiveLockCount());

        heartbeat("CB|836215|18090");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.setLanBase && window.setLanBase('http://127.0.0.1:18090')", lastJs(a));

        // When a fifth field is present, it, not SCHOOL9, is what reaches onUdpChannel, quoted
        // with double quotes, unlike setLanBase.
        heartbeat("CB|836215|18090|SCHOOL9|C0STUB00000000000");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.onUdpChannel && window.onUdpChannel(\"C0STUB00000000000\")", lastJs(a));
    }

    @Test
    public void badHeartbeatsAreIgnoredAndSchoolCodeServesWithoutEmbedded() throws Exception {
        MainActivity a = start();
        // Port 1 is accepted, since heartbeat() fails unless something was posted; this first
        // answer is drained before the bad batch.
        heartbeat("CB|836215|1");
        shadowOf(Looper.getMainLooper()).idle();

        // Each bad message breaks one rule: a wrong prefix, a wrong code, port 0 or 65536 outside
        // 1..65535, or a missing port; only the last is valid.
        heartbeat("XX|836215|18091|BAD", "CB|000000|18092|BAD", "CB|836215|0|BAD", "CB|836215|65536|BAD",
                "CB|836215", "CB|836215|18093|SCHOOL9");
        // the first answer posted is the good one's: none of the bad ones got through before it
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("window.onUdpChannel && window.onUdpChannel(\"SCHOOL9\")", lastJs(a));
    }

    @Test
    public void embeddedCodeIsStoredAndHandedToPage() throws Exception {
        // The code is 18 characters after the prefix, in lower case and followed by "|extra"; the
        // test expects it upper-cased and cut at the bar.
        apkComment("GXGBBIND1:c0abcdefghijklmnop|extra");
        MainActivity a = start();
        assertEquals("C0ABCDEFGHIJKLMNOP", prefs().getString("school_channel", ""));
        assertEquals("C0ABCDEFGHIJKLMNOP", prefs().getString("embedded_code_applied", ""));

        // The code is handed to the page only once the page has finished, which is simulated here
        // by calling the client directly.
        shadowOf(webView(a)).getWebViewClient().onPageFinished(webView(a), PAGE);
        assertEquals("window.onEmbeddedBind && window.onEmbeddedBind('C0ABCDEFGHIJKLMNOP')", lastJs(a));
    }

    @Test
    public void malformedEmbeddedCodeAndUserChannelAreLeftAlone() throws Exception {
        // 17 characters, one short of the 18 the accepted codes have, so nothing is stored and no
        // script runs.
        apkComment("GXGBBIND1:C0ABCDEFGHIJKLMNO");
        MainActivity a = start();
        assertEquals("", prefs().getString("school_channel", ""));
        shadowOf(webView(a)).getWebViewClient().onPageFinished(webView(a), PAGE);
        assertNull(lastJs(a));

        // commit() writes synchronously, so the second start() reads these values.
        prefs().edit().putString("school_channel", "MYSCHOOL")
                .putString("embedded_code_applied", "C0OLD0000000000000").commit();
        // A new valid code still changes nothing while a channel the user set is already present.
        apkComment("GXGBBIND1:C0NEW0000000000000");
        start();
        assertEquals("MYSCHOOL", prefs().getString("school_channel", ""));
        assertEquals("C0OLD0000000000000", prefs().getString("embedded_code_applied", ""));
    }

    @Test
    public void savedDesktopIsHandedToPageOnLoadAndNetworkChange() throws Exception {
        MainActivity a = start();
        WebView w = webView(a);
        // A saved desktop is handed over with {trusted:false, silent:true}, unlike the plain call
        // a heartbeat makes.
        bridge(a, "saveDesktop", "http://10.0.0.5:18090");
        shadowOf(w).getWebViewClient().onPageFinished(w, PAGE);
        assertEquals("window.setLanBase && window.setLanBase('http://10.0.0.5:18090', {trusted:false, silent:true})",
                lastJs(a));

        bridge(a, "saveDesktop", "http://10.0.0.6:18090");
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Simulates a network change by invoking every registered callback; a null network is
        // passed.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(null);
        // Advances the looper clock so that a reaction delayed by up to 2 s after the change runs.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals("window.setLanBase && window.setLanBase('http://10.0.0.6:18090', {trusted:false, silent:true})",
                lastJs(a));

        // no heartbeat came before the change: the restarted listener hears the desktop
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        heartbeat("CB|836215|18094");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.setLanBase && window.setLanBase('http://127.0.0.1:18094')", lastJs(a));
    }

    @Test
    public void webLinksLeaveForBrowserOtherUrlsStay() {
        MainActivity a = start();
        WebView w = webView(a);
        WebViewClient client = shadowOf(w).getWebViewClient();

        // An https link returns true and opens an ACTION_VIEW intent rather than loading in the
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(w, "https://example.org/a"));
        Intent browse = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://example.org/a", browse.getDataString());

        // A non-web url also returns true, but it is loaded in the same WebView and no activity is
        // started.
        assertTrue(client.shouldOverrideUrlLoading(w, "file:///android_asset/www/other.html"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("file:///android_asset/www/other.html", shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsToast() {
        MainActivity a = start();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the toast text embeds the description.
        shadowOf(webView(a)).getWebViewClient().onReceivedError(webView(a), -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        assertEquals("连接失败：net::ERR_NAME_NOT_RESOLVED，请检查网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bridgeKeepsSettingsAcrossReloads() throws Exception {
        MainActivity a = start();
        // Surrounding spaces are trimmed before the values are saved.
        bridge(a, "saveSelection", " 学生 ", " 三班 ");
        bridge(a, "saveDesktop", " http://10.0.0.5:18090 ");
        bridge(a, "saveRelay", " http://relay.example:8080 ");
        bridge(a, "saveSchoolChannel", " SCHOOL9 ");
        DhcpInfo d = new DhcpInfo();
        d.ipAddress = 0x0f01a8c0;
        d.gateway = 0x0101a8c0;
        shadowOf((WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(d);

        // A second instance has to get the values from preferences, not from the first instance's
        // state.
        MainActivity b = start();
        assertEquals("学生", bridge(b, "getIdentity"));
        assertEquals("三班", bridge(b, "getGroup"));
        assertEquals("http://10.0.0.5:18090", bridge(b, "getDesktop"));
        assertEquals("http://relay.example:8080", bridge(b, "getRelay"));
        assertEquals("SCHOOL9", bridge(b, "getSchoolChannel"));
        assertEquals("{\"ip\":\"192.168.1.15\",\"gateway\":\"192.168.1.1\"}", bridge(b, "getNetInfo"));
        // The same pairing code that heartbeats carry in their second field.
        assertEquals("836215", bridge(b, "getCode"));
    }

    @Test
    public void blankBridgeValuesKeepIdentityAndRemoveTheRest() throws Exception {
        MainActivity a = start();
        bridge(a, "saveSelection", "学生", "三班");
        bridge(a, "saveDesktop", "http://10.0.0.5:18090");
        bridge(a, "saveRelay", "http://relay.example:8080");
        bridge(a, "saveSchoolChannel", "SCHOOL9");

        // A blank identity keeps the old one while the group still updates.
        bridge(a, "saveSelection", "  ", "四班");
        bridge(a, "saveDesktop", " ");
        bridge(a, "saveRelay", "");
        bridge(a, "saveSchoolChannel", " ");
        assertEquals("学生", bridge(a, "getIdentity"));
        assertEquals("四班", bridge(a, "getGroup"));
        assertEquals("", bridge(a, "getDesktop"));
        assertEquals("", bridge(a, "getRelay"));
        assertEquals("", bridge(a, "getSchoolChannel"));
        // Blank values remove the keys instead of storing empty strings.
        assertTrue(!prefs().contains("desktop_base") && !prefs().contains("relay_url"));
    }

    @Test
    public void destroyFreesPortLockAndCallback() throws Exception {
        // Built without start() so that the test destroys it itself and destroyAll does not
        // destroy it again.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // Makes sure the listener is running and bound before destroy.
        heartbeat("CB|836215|18095");
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // a network change just before destroy leaves no restart queued
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(null);
        c.pause().stop().destroy();
        // Runs past any delayed restart that the network change queued.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);

        WifiManager wm = (WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assertEquals(0, shadowOf(wm).getActiveLockCount());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        DatagramSocket s = null;
        // Polls for up to about 5 s, first until the port can be bound, then until the listener
        // thread has ended.
        for (int i = 0; i < 50 && (s == null || listenerAlive()); i++) {
            try {
                // Binding throws BindException while the listener still holds the port.
                if (s == null) s = new DatagramSocket(new InetSocketAddress(PORT));
            } catch (java.net.BindException stillBound) {
                // not yet
            }
            Thread.sleep(100);
        }
        assertNotNull("port " + PORT + " stays bound", s);
        s.close();
        assertTrue("the listener goes on", !listenerAlive());
    }

    /**
     * Finds the listener by its thread name among all live threads.
     */
    private static boolean listenerAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("LanListener") && t.isAlive()) return true;
        }
        return false;
    }
}

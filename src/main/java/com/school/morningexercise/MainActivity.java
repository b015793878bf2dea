/*
 * Hosts a bundled HTML page in a WebView and tells it where a desktop on the same LAN is, using
 * UDP broadcasts. onCreate runs in a fixed order: it copies a code found in the APK's zip comment
 * into preferences, takes a multicast lock, watches Wi-Fi changes, sets up the WebView with the
 * PairingBridge object, loads the local page and starts a background listener thread. The listener
 * binds a UDP port and parses pipe-separated packets. It then posts calls to setLanBase and
 * onUdpChannel on the main thread. The volatile fields lanListenerRunning, lanSocket and
 * lastPacketAt are shared between the main thread and the listener thread, and network changes or
 * onDestroy use them to stop or restart the loop.
 */
package com.school.morningexercise;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

/**
 * Android WebView 容器
 *
 * 启动时直接加载内置本地页 file:///android_asset/www/broadcast.html，
 * 后台并行启动 LAN 监听，收到桌面 UDP 广播后通过 window.setLanBase 注入桌面地址。
 */
public class MainActivity extends Activity {

    /**
     * The same page is loaded on every start. Because onPageFinished runs after each load, saved
     * values are injected again after every reload.
     */
    private static final String LOCAL_PAGE = "file:///android_asset/www/broadcast.html";
    private static final String PREFS_NAME = "morning_exercise_prefs";
    /**
     * Each listener loop binds this port with SO_REUSEADDR, so a new socket can take the port
     * again soon after an old one is closed.
     */
    private static final int LAN_LISTENER_PORT = 39518;
    /** 标准码（UDP 广播频道校验，并由 getCode 返回给网页） */
    private static final String DEFAULT_CHANNEL = "836215";
    /**
     * Preference keys. The school_channel key is written both by the bridge and by
     * applyEmbeddedBind, and embedded_code_applied is how the two writers are told apart.
     */
    private static final String KEY_IDENTITY = "identity";
    private static final String KEY_LAST_GROUP = "last_group";
    private static final String KEY_DESKTOP = "desktop_base";
    private static final String KEY_RELAY = "relay_url";
    private static final String KEY_SCHOOL_CHANNEL = "school_channel";
    /** apk zip 末尾注释标记 */
    private static final String EMBEDDED_MARKER = "GXGBBIND1:";
    /** 记录最近一次已生效的内嵌码，用于判断保存码是否由用户改过 */
    private static final String KEY_EMBEDDED_APPLIED = "embedded_code_applied";

    /**
     * webView and prefs are assigned at the start of onCreate, before any callback, runnable or
     * bridge method can use them.
     */
    private WebView webView;
    private SharedPreferences prefs;

    /**
     * Written on the main thread and read in listenLoop. Clearing it makes both loops there end at
     * their next check.
     */
    private volatile boolean lanListenerRunning = false;
    private Thread lanListenerThread = null;
    /**
     * The listener publishes its socket here so that restartLanListener and onDestroy can close
     * it, which unblocks a pending receive.
     */
    private volatile DatagramSocket lanSocket = null;
    /** 最近一次成功收到桌面心跳的时间；用于网络切换时判断 socket 是否失效 */
    private volatile long lastPacketAt = 0;

    /**
     * It is not reference counted, so the one release in onDestroy frees it however many times it
     * was acquired.
     */
    private WifiManager.MulticastLock multicastLock;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Network callbacks arrive on a thread other than the main one. Posting through this handler
     * puts listener restarts and WebView calls back on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a field so a pending delayed start can be cancelled, both on repeated restarts and
     * in onDestroy.
     */
    private final Runnable startLanRunnable = new Runnable() {
        @Override
        public void run() { startLanListener(); }
    };
    private final Runnable networkChangeRunnable = new Runnable() {
        @Override
        public void run() {
            // 网络切换后：若 socket 已死或超过 12 秒没收到心跳，重启监听器
            long age = System.currentTimeMillis() - lastPacketAt;
            // Example: if the last heartbeat was 15 s ago, age is 15000, which is more than 12000,
            // so the listener restarts. A lastPacketAt of 0 means no valid packet has arrived yet.
            if (lanSocket == null || lastPacketAt == 0 || age > 12000) {
                restartLanListener();
            }
            // The saved address is pushed again whether or not a restart happened, so the page
            // keeps a base it can use after the network changes.
            injectSavedDesktop();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        applyEmbeddedBind();   // 优先把内嵌绑定码写入偏好
        // applyEmbeddedBind runs first so the injectEmbeddedBind call in onPageFinished finds the
        // applied code. setupWebView must come before the first load so the client and bridge are
        // in place.
        acquireMulticastLock();
        registerNetworkCallback();
        setupWebView();

        // 直接加载内置页（离线秒开）
        launchLocalPage();

        // 后台启动 LAN 监听：扫到桌面 UDP 后通过 setLanBase 注入桌面地址
        startLanListener();
    }

    /**
     * A failure here is swallowed and the lock stays null. The listener still starts, and
     * onDestroy checks for null before releasing.
     */
    private void acquireMulticastLock() {
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return;
            multicastLock = wm.createMulticastLock("campusBroadcastMulticastLock");
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
        } catch (Exception ignored) {}
    }

    /**
     * Only Wi-Fi transports are watched. Both callbacks go through scheduleNetworkChangeCheck,
     * which debounces them.
     */
    private void registerNetworkCallback() {
        try {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return;
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    scheduleNetworkChangeCheck();
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    scheduleNetworkChangeCheck();
                }
            };
            connectivityManager.registerNetworkCallback(request, networkCallback);
        } catch (Exception ignored) {}
    }

    /**
     * Removing the pending check first turns a burst of capability changes into one check, 2 s
     * after the last event.
     */
    private void scheduleNetworkChangeCheck() {
        mainHandler.removeCallbacks(networkChangeRunnable);
        mainHandler.postDelayed(networkChangeRunnable, 2000);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setAllowFileAccess(true);
        try {
            // 允许 file 页面访问 http 及其他 file 资源
            settings.setAllowUniversalAccessFromFileURLs(true);
            settings.setAllowFileAccessFromFileURLs(true);
        } catch (Exception ignored) {}

        // The page reaches this object as window.PairingBridge. Its methods are called from a
        // WebView thread, not the main thread, so they only read and write SharedPreferences.
        webView.addJavascriptInterface(new PairingBridge(), "PairingBridge");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http/https 链接交给系统浏览器打开，其他地址在 WebView 内加载
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    openInSystemBrowser(url);
                    return true;
                }
                // Returning true after loading the URL ourselves stops the WebView from also
                // handling the same navigation.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 已经存过的桌面地址注入到页面（page reload 后 setLanBase 必须重新调用）
                injectSavedDesktop();
                // 注入内嵌绑定码
                injectEmbeddedBind();
            }

            @Override
            public void onReceivedError(final WebView view, int errorCode, final String desc, final String failingUrl) {
                // The toast is posted to the UI thread and shows the description the WebView
                // passed in.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "连接失败：" + desc + "，请检查网络", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
    }

    private void launchLocalPage() {
        loadPage(LOCAL_PAGE);
    }

    /**
     * Makes the view visible right after the load starts, so the page shows without waiting for
     * onPageFinished.
     */
    private void loadPage(String url) { webView.loadUrl(url); webView.setVisibility(View.VISIBLE); }

    /**
     * The scheme is checked again here so the method does nothing for non-web URLs even when
     * called elsewhere. If no app can handle the intent, the exception is swallowed.
     */
    private void openInSystemBrowser(String url) {
        if (url == null) return;
        if (!url.startsWith("http://") && !url.startsWith("https://")) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ignored) {}
    }

    // ---------- 桌面地址：注入 ----------
    private void injectSavedDesktop() {
        try {
            String d = prefs.getString(KEY_DESKTOP, "");
            if (d == null || d.trim().isEmpty()) return;
            if (webView == null) return;
            // 去掉单引号（避免破坏 JS 字符串）
            String safe = d.trim().replace("'", "");
            // The && guard makes this do nothing on pages that do not define setLanBase. The
            // options object marks this value as a stored one rather than a fresh broadcast.
            webView.evaluateJavascript("window.setLanBase && window.setLanBase('" + safe
                    + "', {trusted:false, silent:true})", null);
        } catch (Exception ignored) {}
    }

    /**
     * 把内嵌绑定码注入到页面 onEmbeddedBind 钩子里。
     */
    private void injectEmbeddedBind() {
        try {
            // This reads the applied embedded code, not school_channel. The page gets the APK's
            // code even when the user has saved a different channel.
            String code = prefs.getString(KEY_EMBEDDED_APPLIED, "");
            if (code == null || code.trim().isEmpty()) return;
            if (webView == null) return;
            webView.evaluateJavascript("window.onEmbeddedBind && window.onEmbeddedBind('" + code.trim() + "')",
                    null);
        } catch (Exception ignored) {}
    }

    /** 读 APK 中央目录末尾注释里的 GXGBBIND1: 码；没有则返回空串 */
    private String readEmbeddedSchoolCode() {
        // A zip's end record is 22 bytes: a 4-byte signature, then the comment length as a
        // little-endian 16-bit value at offset 20, then the comment itself. The method finds that
        // record and returns the code taken from the comment, or "" on any mismatch.
        RandomAccessFile raf = null;
        try {
            String srcDir = getApplicationInfo().sourceDir;
            if (srcDir == null) return "";
            File apk = new File(srcDir);
            long size = apk.length();
            // A file shorter than one end record cannot contain one.
            if (size < 22) return "";
            raf = new RandomAccessFile(apk, "r");
            // EOCD 最多 22+65535 字节，从末尾往前找 PK\x05\x06
            long start = Math.max(0, size - 22 - 65535);
            int total = (int) (size - start);
            byte[] buf = new byte[total];
            raf.seek(start);
            raf.readFully(buf);
            int idx = -1;
            // The scan starts at the last offset where a full 22-byte record fits and moves
            // backward, so the match nearest the end of the file wins.
            for (int i = total - 22; i >= 0; i--) {
                if ((buf[i] & 0xff) == 0x50 && (buf[i + 1] & 0xff) == 0x4b
                        && (buf[i + 2] & 0xff) == 0x05 && (buf[i + 3] & 0xff) == 0x06) {
                    idx = i; break;
                }
            }
            if (idx < 0) return "";
            // Example: bytes 0x1C then 0x00 give a comment length of 28.
            int commentLen = (buf[idx + 20] & 0xff) | ((buf[idx + 21] & 0xff) << 8);
            // An empty comment, or one whose stated length runs past the buffer, means no code.
            if (commentLen <= 0 || idx + 22 + commentLen > total) return "";
            String comment = new String(buf, idx + 22, commentLen, "UTF-8");
            if (!comment.startsWith(EMBEDDED_MARKER)) return "";
            String rest = comment.substring(EMBEDDED_MARKER.length());
            int pipe = rest.indexOf('|');
            // Only the text before the first pipe is kept, then trimmed and uppercased. For
            // example, the marker followed by c0123456789abcdefg|x yields C0123456789ABCDEFG.
            String code = (pipe >= 0 ? rest.substring(0, pipe) : rest).trim().toUpperCase();
            // 二次校验：必须是 C + 17 位 [0-9A-Z]
            return code.matches("C[0-9A-Z]{17}") ? code : "";
        } catch (Throwable t) {
            return "";
        } finally {
            if (raf != null) try { raf.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * 启动时：如果 APK 里有内嵌码，记录到独立键 embedded_code_applied，并写入 school_channel。
     * 例外：school_channel 已有值且与上次应用的内嵌码不同（用户自己改过）→ 完全保留不动。
     */
    private void applyEmbeddedBind() {
        // Cases: an empty channel, or a channel equal to the last applied code, gets the embedded
        // code. A channel that differs from a non-empty applied code is left alone. If the applied
        // code is empty, any saved channel is overwritten, because it is not counted as a user
        // value.
        try {
            String embedded = readEmbeddedSchoolCode();
            if (embedded == null || embedded.isEmpty()) return;
            String saved = prefs.getString(KEY_SCHOOL_CHANNEL, "");
            String already = prefs.getString(KEY_EMBEDDED_APPLIED, "");
            boolean hasUserSaved = saved != null && !saved.isEmpty()
                    && already != null && !already.isEmpty() && !saved.equals(already);
            // 保存码优先：用户主动绑过（与上次内嵌码不一样的值） → 完全保留，不碰。
            if (hasUserSaved) {
                return;
            }
            // 否则 → 写一份内嵌码到 prefs，并标记"已应用"
            SharedPreferences.Editor ed = prefs.edit();
            // The channel is rewritten only when it differs. The applied marker on the next line
            // is always updated, so a new APK code replaces an old one the user never changed.
            if (!embedded.equals(saved)) ed.putString(KEY_SCHOOL_CHANNEL, embedded);
            ed.putString(KEY_EMBEDDED_APPLIED, embedded);
            ed.apply();
        } catch (Throwable ignored) {}
    }

    /** 把 int 形式的 IPv4 地址（小端）转成点分十进制 */
    private static String formatIpv4(int i) {
        // Each byte is masked, so the sign from >> does not leak into the result. Example:
        // 0x0101A8C0 becomes 192.168.1.1.
        return (i & 0xff) + "." + ((i >> 8) & 0xff) + "." + ((i >> 16) & 0xff) + "." + ((i >> 24) & 0xff);
    }

    // ============================================================
    //  LAN UDP 广播监听：接收桌面广播的 CB|836215|端口[|学校码[|内嵌码]]
    //    - 收到包：调 window.setLanBase('http://IP:端口')
    // ============================================================
    private void startLanListener() {
        // Every caller runs on the main thread, so this check-then-set stops a second listener
        // thread from starting.
        if (lanListenerRunning) return;
        lanListenerRunning = true;
        lanListenerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                listenLoop();
            }
        }, "LanListener");
        // As a daemon thread, the listener does not keep the process alive by itself.
        lanListenerThread.setDaemon(true);
        lanListenerThread.start();
    }

    private void restartLanListener() {
        // Clearing the flag and closing the socket make the old loop exit. The new start is
        // delayed 800 ms and goes through startLanRunnable, so repeated restarts cancel each other
        // down to one start.
        DatagramSocket oldSocket = lanSocket;
        lanSocket = null;
        lanListenerRunning = false;
        if (lanListenerThread != null) lanListenerThread.interrupt();
        if (oldSocket != null) {
            try { oldSocket.close(); } catch (Exception ignored) {}
        }
        mainHandler.removeCallbacks(startLanRunnable);
        mainHandler.postDelayed(startLanRunnable, 800);
    }

    private void listenLoop() {
        // The outer loop creates a fresh socket after any bind or socket failure and retries every
        // 2 s until stopped.
        while (lanListenerRunning && !Thread.currentThread().isInterrupted()) {
            DatagramSocket sock = null;
            try {
                // SO_REUSEADDR + 显式 bind
                sock = new DatagramSocket(null);
                sock.setReuseAddress(true);
                sock.bind(new InetSocketAddress(LAN_LISTENER_PORT));
                // The 2 s timeout means the running flag and interrupt status are checked at least
                // every 2 s, even when no packets arrive.
                sock.setSoTimeout(2000);
                lanSocket = sock;

                // Datagrams longer than 128 bytes are cut to the buffer size.
                byte[] buf = new byte[128];
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);

                while (lanListenerRunning && !Thread.currentThread().isInterrupted()) {
                    try {
                        sock.receive(pkt);
                    } catch (SocketTimeoutException te) {
                        continue;
                    } catch (Exception recvErr) {
                        // Errors after a stop (for example, the socket being closed by restart)
                        // end the inner loop. Other errors just retry the receive.
                        if (!lanListenerRunning) break;
                        continue;
                    }
                    try {
                        String msg = new String(pkt.getData(), 0, pkt.getLength()).trim();
                        // Example: CB|836215|8080|S1 gives four parts, with port 8080 and school
                        // code S1. A fifth part, if present, replaces S1 as schoolId.
                        String[] p = msg.split("\\|");
                        if (p.length < 3) continue;
                        if (!"CB".equals(p[0])) continue;
                        final String channel = p[1].trim();
                        final String port = p[2].trim();
                        final String schoolCode = p.length >= 4 ? p[3].trim() : "";
                        // 第 5 段：内嵌绑定码
                        final String embeddedCode = p.length >= 5 ? p[4].trim() : "";
                        // 优先内嵌码，否则用第 4 段学校码
                        final String schoolId = (embeddedCode != null && !embeddedCode.isEmpty())
                                ? embeddedCode : schoolCode;
                        // Packets from any other channel are dropped, even though their fields
                        // were parsed above.
                        if (!DEFAULT_CHANNEL.equals(channel)) continue;
                        // A non-numeric port throws here. The inner catch skips that packet and
                        // keeps the loop going.
                        int portInt = Integer.parseInt(port);
                        if (portInt <= 0 || portInt > 65535) continue;
                        String ip = pkt.getAddress().getHostAddress();
                        if (ip == null) continue;
                        // 标记最近一次心跳时间（网络切换后用于判断 socket 是否失效）
                        lastPacketAt = System.currentTimeMillis();
                        final String base = "http://" + ip + ":" + portInt;
                        // WebView calls must run on the main thread. base is built only from an
                        // address string and an int, while schoolId is quoted with
                        // JSONObject.quote.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (webView != null) {
                                        // 告诉页面桌面地址
                                        webView.evaluateJavascript(
                                            "window.setLanBase && window.setLanBase('" + base + "')",
                                            null);
                                        // 若心跳包带学校码，回传给网页（转义为 JS 字符串字面量）
                                        if (schoolId != null && !schoolId.isEmpty()) {
                                            webView.evaluateJavascript(
                                                "window.onUdpChannel && window.onUdpChannel(" + JSONObject.quote(schoolId) + ")",
                                                null);
                                        }
                                    }
                                } catch (Exception ignored) {}
                            }
                        });
                    } catch (Exception inner) { /* 单包解析失败不影响主循环 */ }
                }
            } catch (Exception e) {
                // bind 失败等：关闭 socket 后 2 秒重试
            } finally {
                if (sock != null) {
                    try { sock.close(); } catch (Exception ignore) {}
                }
                // The shared field is cleared only if it still points at this socket, so a newer
                // listener's socket is not lost.
                if (lanSocket == sock) lanSocket = null;
            }
            // continue goes back to the while condition, so a stopped loop ends without the 2 s
            // sleep.
            if (!lanListenerRunning || Thread.currentThread().isInterrupted()) continue;
            // An interrupt during the back-off ends the thread at once.
            try { Thread.sleep(2000); } catch (InterruptedException ie) { break; }
        }
    }

    @Override
    protected void onDestroy() {
        // Pending runnables are removed first so a delayed startLanRunnable cannot start a new
        // listener after teardown.
        mainHandler.removeCallbacks(networkChangeRunnable);
        mainHandler.removeCallbacks(startLanRunnable);
        lanListenerRunning = false;
        if (lanListenerThread != null) lanListenerThread.interrupt();
        if (lanSocket != null) {
            try { lanSocket.close(); } catch (Exception ignored) {}
            lanSocket = null;
        }
        // Released only if held, because the lock may never have been acquired.
        if (multicastLock != null && multicastLock.isHeld()) {
            try { multicastLock.release(); } catch (Exception ignored) {}
        }
        if (connectivityManager != null && networkCallback != null) {
            try { connectivityManager.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {}
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back uses the default Activity behaviour and does not move through the WebView's
        // history.
        super.onBackPressed();
    }

    // ============================================================
    //  JS Bridge：网页保存/读取 身份、最近选择、桌面地址、中转地址、学校频道（跨刷新持久化）
    // ============================================================
    private final class PairingBridge {
        @JavascriptInterface
        public void saveSelection(String identity, String group) {
            // A blank identity leaves the stored one in place. A group is stored even when empty;
            // only null is ignored.
            SharedPreferences.Editor ed = prefs.edit();
            if (identity != null && !identity.trim().isEmpty()) {
                ed.putString(KEY_IDENTITY, identity.trim());
            }
            if (group != null) {
                ed.putString(KEY_LAST_GROUP, group.trim());
            }
            ed.apply();
        }

        @JavascriptInterface
        public String getIdentity() {
            return prefs.getString(KEY_IDENTITY, "");
        }

        @JavascriptInterface
        public String getGroup() {
            return prefs.getString(KEY_LAST_GROUP, "");
        }

        @JavascriptInterface
        public void saveDesktop(String url) {
            // null is ignored, while a blank value removes the key, so getDesktop then returns "".
            // The relay and channel setters follow the same rule.
            if (url == null) return;
            String v = url.trim();
            SharedPreferences.Editor ed = prefs.edit();
            if (v.isEmpty()) {
                ed.remove(KEY_DESKTOP);
            } else {
                ed.putString(KEY_DESKTOP, v);
            }
            ed.apply();
        }

        @JavascriptInterface
        public String getDesktop() {
            return prefs.getString(KEY_DESKTOP, "");
        }

        @JavascriptInterface
        public void saveRelay(String url) {
            if (url == null) return;
            String v = url.trim();
            SharedPreferences.Editor ed = prefs.edit();
            if (v.isEmpty()) {
                ed.remove(KEY_RELAY);
            } else {
                ed.putString(KEY_RELAY, v);
            }
            ed.apply();
        }

        @JavascriptInterface
        public String getRelay() {
            return prefs.getString(KEY_RELAY, "");
        }

        @JavascriptInterface
        public void saveSchoolChannel(String ch) {
            // A value saved here that differs from embedded_code_applied makes applyEmbeddedBind
            // leave the channel untouched on later starts.
            if (ch == null) return;
            String v = ch.trim();
            SharedPreferences.Editor ed = prefs.edit();
            if (v.isEmpty()) {
                ed.remove(KEY_SCHOOL_CHANNEL);
            } else {
                ed.putString(KEY_SCHOOL_CHANNEL, v);
            }
            ed.apply();
        }

        @JavascriptInterface
        public String getSchoolChannel() {
            return prefs.getString(KEY_SCHOOL_CHANNEL, "");
        }

        /** 返回当前 WiFi 的 IP 和网关（JSON） */
        @JavascriptInterface
        public String getNetInfo() {
            // Returns "{}" when the Wi-Fi service or DHCP info is missing, or on any error. A zero
            // field formats as 0.0.0.0.
            try {
                WifiManager wm = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
                if (wm == null) return "{}";
                DhcpInfo d = wm.getDhcpInfo();
                if (d == null) return "{}";
                JSONObject o = new JSONObject();
                o.put("ip", formatIpv4(d.ipAddress));
                o.put("gateway", formatIpv4(d.gateway));
                return o.toString();
            } catch (Exception e) { return "{}"; }
        }

        /** 返回标准码 */
        @JavascriptInterface
        public String getCode() {
            // This is the same constant that listenLoop checks each packet's second field against.
            return DEFAULT_CHANNEL;
        }
    }

}

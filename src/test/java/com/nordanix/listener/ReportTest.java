/*
 * Robolectric tests that pass notifications to PayListenerService.onNotificationPosted and check
 * the lines it logs after reporting to the PanelServer stub. Each test starts a fresh stub holding
 * orders T1 and T2 and saves settings that point at it. Reports finish on other threads, so each
 * check polls the log.
 */
package com.nordanix.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    private static final String WX = "com.tencent.mm";
    /**
     * A static counter, so every notification gets a distinct id, across tests as well.
     */
    private static int nextId = 1;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private PayListenerService service;
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = PanelServer.start(0, "tok", "wechat:1.00:T1", "alipay:2.50:T2");
        // The trailing slash exercises the slash stripping in Api.post.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Prefs.save(ctx, url, "tok");
        service = Robolectric.setupService(PayListenerService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static StatusBarNotification sbn(String pkg, int id, String text) {
        Notification n = new Notification();
        n.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, 0, n,
                Process.myUserHandle(), System.currentTimeMillis());
    }

    /** Waits up to 5 s for the log to hold line. */
    static boolean logged(Context c, String line) throws InterruptedException {
        // Up to 100 tries of 50 ms, which gives the 5 s limit.
        for (int i = 0; i < 100 && !Prefs.log(c).contains(line); i++) Thread.sleep(50);
        return Prefs.log(c).contains(line);
    }

    private boolean post(String pkg, String text, String line) throws InterruptedException {
        service.onNotificationPosted(sbn(pkg, nextId++, text));
        return logged(ctx, line);
    }

    @Test
    public void wechatAndAlipayPaymentsConfirmOrders() throws Exception {
        assertTrue(post(WX, "微信支付收款1.00元", "✓ 微信 ¥1.00 已确认订单 T1"));
        assertTrue(post("com.eg.android.AlipayGphone", "支付宝成功收款 ¥2.50", "✓ 支付宝 ¥2.50 已确认订单 T2"));
    }

    @Test
    public void repeatsAreDroppedOnTheDeviceAndFlaggedByTheServer() throws Exception {
        StatusBarNotification first = sbn(WX, nextId++, "微信收款 ¥3.30");
        service.onNotificationPosted(first);
        // The same notification twice, the same text under a new id, and then from another
        // package: only one ¥3.30 line may appear.
        service.onNotificationPosted(first);
        service.onNotificationPosted(sbn(WX, nextId++, "微信收款 ¥3.30"));
        service.onNotificationPosted(sbn("com.other.app", nextId++, "微信收款 ¥3.30"));
        logged(ctx, "¥3.30 已上报");
        // Gives late reports time to be logged before counting.
        Thread.sleep(300);
        // split with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of times "¥3.30" occurs.
        assertEquals(1, Prefs.log(ctx).split("¥3.30", -1).length - 1);
        // After 32 other reports the device has forgotten it (64 keys kept); the server has not.
        for (int i = 10; i < 42; i++) service.onNotificationPosted(sbn(WX, nextId++, "微信收款 ¥" + i));
        service.onNotificationPosted(first);
        assertTrue(logged(ctx, "· 微信 ¥3.30 重复通知，已跳过"));
    }

    @Test
    public void serverAnswersAndFailuresAreLogged() throws Exception {
        // ¥7.77 matches no open order, so the stub answers code 1 without a match.
        assertTrue(post(WX, "微信收款 ¥7.77", "· 微信 ¥7.77 已上报，未匹配到订单"));
        Prefs.save(ctx, url, "wrong");
        assertTrue(post(WX, "微信收款 ¥4.00", "✗ 上报失败：令牌错误"));
        // With the stub stopped the connection is refused, and the log shows the exception's
        // simple class name.
        server.stop(0);
        Prefs.save(ctx, url, "tok");
        assertTrue(post(WX, "微信收款 ¥5.00", "✗ 上报异常：ConnectException"));
        // With empty settings the notice is logged as ignored.
        Prefs.save(ctx, "", "");
        assertTrue(post(WX, "微信收款 ¥6.00", "收到 微信 ¥6.00，但还没填服务器/令牌，已忽略"));
    }
}

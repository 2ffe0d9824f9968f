/*
 * Robolectric tests that drive MainActivity through its views: the layout ids, save with trimming
 * and the empty-field refusal, the two settings intents, the listener state text, the log refresh
 * and long-press clear, and a connection test and test payment against the PanelServer stub.
 * Settings persist through Prefs, which is why a second activity sees values saved by the first.
 * Network results arrive on background threads, so those checks poll the log through
 * ReportTest.logged.
 */
package com.nordanix.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    /**
     * setup() runs create, start and resume, so the state text has already been read and the
     * refresh chain has already started.
     */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Goes through the save button, so each call is subject to save's trimming and empty check.
     */
    private static void type(MainActivity a, String server, String token) {
        ((EditText) a.findViewById(R.id.etServer)).setText(server);
        ((EditText) a.findViewById(R.id.etToken)).setText(token);
        a.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void layoutHoldsTheNineViews() {
        View v = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_main, null);
        int[] ids = {R.id.etServer, R.id.etToken, R.id.btnSave, R.id.btnPermission, R.id.btnBattery,
                R.id.btnTest, R.id.btnTestPay, R.id.tvState, R.id.tvLog};
        for (int id : ids) assertNotNull(v.findViewById(id));
    }

    @Test
    public void saveStoresBothFieldsAndRefusesAnEmptyOne() {
        MainActivity a = start();
        type(a, " http://127.0.0.1:8080 ", "tok");
        assertEquals("http://127.0.0.1:8080", Prefs.server(a));
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // " " trims to empty, so neither value changes and the empty-field toast is shown.
        type(a, "http://other", " ");
        assertEquals("http://127.0.0.1:8080", Prefs.server(a));
        assertEquals("tok", Prefs.token(a));
        assertEquals("服务器和令牌都不能为空", ShadowToast.getTextOfLatestToast());
        // A fresh activity fills its fields from Prefs, which proves the token was stored.
        assertEquals("tok", ((EditText) start().findViewById(R.id.etToken)).getText().toString());
    }

    @Test
    public void permissionButtonsOpenTheirSettings() {
        MainActivity a = start();
        a.findViewById(R.id.btnPermission).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.btnBattery).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        // The data URI is "package:" followed by the app's own package name.
        assertEquals("package:com.nordanix.listener", i.getDataString());
    }

    @Test
    public void stateShowsWhetherTheListenerIsEnabled() {
        MainActivity a = start();
        TextView state = a.findViewById(R.id.tvState);
        // No listeners are enabled at first, so the setting is null and the prompt is shown.
        assertEquals("通知监听未开启，请点击授权按钮", state.getText().toString());
        Settings.Secure.putString(a.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(a, PayListenerService.class).flattenToString());
        // The state is only read in onResume, so a pause and resume are needed to pick up the new
        // setting.
        controller.pause().resume();
        assertEquals(a.getString(R.string.service_running), state.getText().toString());
    }

    @Test
    public void logIsShownAsLinesArriveAndClearedByLongPress() {
        MainActivity a = start();
        TextView log = a.findViewById(R.id.tvLog);
        Prefs.addLog(a, "第一行");
        // Idling the main looper for a second lets the refresh runnable run again and copy the new
        // line into tvLog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(log.getText().toString().contains("第一行"));
        log.performLongClick();
        assertEquals("", Prefs.log(a));
        assertEquals("", log.getText().toString());
    }

    @Test
    public void connectionTestAndTestPaymentReachTheServer() throws Exception {
        // Port 0 picks a free port; the stub holds one open WeChat order for 0.01 with trade
        // number T9.
        HttpServer server = PanelServer.start(0, "tok", "wechat:0.01:T9");
        try {
            MainActivity a = start();
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            type(a, url, "tok");
            a.findViewById(R.id.btnTest).performClick();
            assertTrue(ReportTest.logged(a, "✓ 服务器连接正常"));
            a.findViewById(R.id.btnTestPay).performClick();
            // The simulated ¥0.01 WeChat notice matches the stub's order T9.
            assertTrue(ReportTest.logged(a, "✓ 微信 ¥0.01 已确认订单 T9"));
            // With the wrong token the stub answers code 0 and msg 令牌错误, which testServer logs as
            // a failure.
            type(a, url, "bad");
            a.findViewById(R.id.btnTest).performClick();
            assertTrue(ReportTest.logged(a, "✗ 连接失败：令牌错误"));
        } finally {
            server.stop(0);
        }
    }
}

/*
 * The README's start example: the host's part under Robolectric, with the panel stub holding a
 * ¥0.01 WeChat order and those in -Dorders. It posts -Dnotice from WeChat to the listener.
 */
package com.nordanix.listener;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        HttpServer server = PanelServer.start(0, "demo",
                ("wechat:0.01:TEST " + System.getProperty("orders", "")).trim().split(" +"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.etServer)).setText("http://127.0.0.1:" + server.getAddress().getPort());
        ((EditText) a.findViewById(R.id.etToken)).setText("demo");
        // Save comes first, so the connection test and the test payment both read the settings
        // just typed.
        for (int id : new int[] {R.id.btnSave, R.id.btnTest, R.id.btnTestPay}) a.findViewById(id).performClick();
        Robolectric.setupService(PayListenerService.class).onNotificationPosted(
                ReportTest.sbn("com.tencent.mm", 1, System.getProperty("notice", "微信收款 ¥3.00")));
        // The sleep gives the background reports time to finish; idling the looper then lets the
        // refresh copy the log into tvLog.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Prints the state line and the log to standard output.
        System.out.println(((TextView) a.findViewById(R.id.tvState)).getText() + "\n"
                + ((TextView) a.findViewById(R.id.tvLog)).getText());
        server.stop(0);
    }
}

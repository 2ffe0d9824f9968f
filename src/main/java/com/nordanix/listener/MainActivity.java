/*
 * The app's one screen: settings, permission buttons, a connection test, a test payment through
 * PayListenerService.handle, the listener state and the Prefs log, refreshed each second while
 * shown and cleared by a long press.
 */
package com.nordanix.listener;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Bound to the main looper so the refresh runnable runs on the UI thread, where tvLog may be
     * changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EditText etServer, etToken;
    private TextView tvState, tvLog;

    /**
     * Re-reads the whole stored log and schedules itself again one second later; the chain starts
     * in onResume and ends only when onPause removes it.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            tvLog.setText(Prefs.log(MainActivity.this));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        etServer = findViewById(R.id.etServer);
        etToken = findViewById(R.id.etToken);
        tvState = findViewById(R.id.tvState);
        tvLog = findViewById(R.id.tvLog);
        etServer.setText(Prefs.server(this));
        etToken.setText(Prefs.token(this));

        findViewById(R.id.btnSave).setOnClickListener(v -> save());
        findViewById(R.id.btnPermission).setOnClickListener(v ->
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
        findViewById(R.id.btnBattery).setOnClickListener(v ->
                startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName()))));
        findViewById(R.id.btnTest).setOnClickListener(v -> testServer());
        findViewById(R.id.btnTestPay).setOnClickListener(v -> testPay());
        // Clears both the stored log and the view; returning true consumes the long press.
        tvLog.setOnLongClickListener(v -> {
            Prefs.clearLog(this);
            tvLog.setText("");
            toast("日志已清空");
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The secure setting lists the enabled listener components, or is null when there are
        // none; a substring match on this app's flattened component name decides the state text.
        String enabled = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        String me = new ComponentName(this, PayListenerService.class).flattenToString();
        tvState.setText(enabled != null && enabled.contains(me)
                ? getString(R.string.service_running) : "通知监听未开启，请点击授权按钮");
        // post rather than postDelayed, so the log is shown as soon as the screen resumes.
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this the runnable would keep rescheduling itself while the screen is hidden.
        handler.removeCallbacks(refresh);
    }

    private void save() {
        // Input is trimmed, so a field holding only spaces counts as empty and nothing is saved.
        String server = etServer.getText().toString().trim();
        String token = etToken.getText().toString().trim();
        if (server.isEmpty() || token.isEmpty()) {
            toast("服务器和令牌都不能为空");
            return;
        }
        Prefs.save(this, server, token);
        toast("已保存");
    }

    /** 用已保存的服务器/令牌请求 /app/ping.php，结果写入日志 */
    private void testServer() {
        // Uses the saved values, not the text fields, so unsaved edits are not what gets tested.
        final String server = Prefs.server(this);
        final String token = Prefs.token(this);
        if (server.isEmpty() || token.isEmpty()) {
            toast("请先保存服务器和令牌");
            return;
        }
        // The request runs off the UI thread; its outcome goes to the log, where the
        // once-per-second refresh shows it.
        new Thread(() -> {
            try {
                String res = Api.post(server, "/app/ping.php", token, "{}", 8000);
                // A null body is parsed as an empty object, so it counts as a failure; the stub's
                // {"code":0,"msg":"令牌错误"} logs "✗ 连接失败：令牌错误".
                JSONObject j = new JSONObject(res == null ? "{}" : res);
                Prefs.addLog(this, j.optInt("code", 0) == 1
                        ? "✓ 服务器连接正常" : "✗ 连接失败：" + j.optString("msg", res));
            } catch (Exception ex) {
                // Any exception, whether from I/O or JSON parsing, ends up as one log line holding
                // its toString.
                Prefs.addLog(this, "✗ 连接异常：" + ex);
            }
        }).start();
    }

    /** 模拟一条微信收款通知，走完整的解析、去重、上报流程 */
    private void testPay() {
        long now = System.currentTimeMillis();
        // Builds an in-memory WeChat notification and passes it to the same static handle used for
        // real ones, so parsing and reporting run exactly as they would for a real notice.
        Notification n = new Notification();
        n.extras.putCharSequence(Notification.EXTRA_TITLE, "微信支付");
        n.extras.putCharSequence(Notification.EXTRA_TEXT, "微信支付收款0.01元（测试）");
        // Package and op package are both com.tencent.mm; the id is the current time cut to int,
        // the tag is "test", and the uid and user are this process's.
        PayListenerService.handle(new StatusBarNotification("com.tencent.mm", "com.tencent.mm",
                (int) now, "test", Process.myUid(), 0, 0, n, Process.myUserHandle(), now), this);
        toast("已模拟一笔 ¥0.01 微信收款");
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}

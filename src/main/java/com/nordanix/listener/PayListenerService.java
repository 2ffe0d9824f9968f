/*
 * Receives posted notifications, keeps only those from the WeChat and Alipay packages, and merges
 * their text fields. It asks PayParser for the channel and the amount, and uses the shared SEEN
 * map to drop repeats. An accepted report goes to the configured server as JSON on one background
 * thread. Everything up to the dedup check and the settings lookup runs on the callback thread.
 * Only the network call and the logging of its result run on POOL. Outcomes are written to the
 * Prefs log.
 */
package com.nordanix.listener;

import android.content.Context;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 通知监听：捕获支付宝 / 微信的收款到账通知，提取金额上报到面板。
 *
 * 去重策略（防止一笔入账上报多次）：
 *   1) 优先用系统通知 key；拿不到才退回"包名|id|tag|发布时间"。
 *   2) 同一"类型|金额|通知key" 10 分钟只上报一次；
 *      正文再做一层 3 秒短窗，兜住极端重复。
 *   3) 上报时附 hash=sha1(类型|金额|通知key)。
 */
public class PayListenerService extends NotificationListenerService {

    private static final long NOTIF_SEEN_MS = 10 * 60 * 1000L; // 同一通知只报一次
    private static final long CONTENT_DEDUP_MS = 3_000L;       // 正文短窗兜底

    // 去重 key →最近一次处理时间；最多保留 64 条
    private static final Map<String, Long> SEEN = new LinkedHashMap<String, Long>(32, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            // accessOrder is false, so eviction drops the earliest inserted key, and re-putting an
            // existing key refreshes its time without moving it; each accepted notification stores
            // two keys, so roughly the last 32 are remembered.
            return size() > 64;
        }
    };

    /**
     * A single worker sends reports one at a time in the order they were accepted, so a slow post
     * delays the reports queued behind it.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Prefs.addLog(this, "通知监听已连接，等待收款通知");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            handle(sbn, this);
        } catch (Throwable t) {
            Log.w(TAG, "handle notification failed", t);
        }
    }

    static void handle(StatusBarNotification sbn, Context ctx) {
        if (sbn == null || sbn.getNotification() == null) return;
        String pkg = sbn.getPackageName();
        if (!PKG_WECHAT.equals(pkg) && !PKG_ALIPAY.equals(pkg)) return;

        Bundle e = sbn.getNotification().extras;
        if (e == null) return;
        // Title, text, big text and sub text are joined with spaces, with null parts becoming
        // empty, so keywords and amounts are searched across all four at once.
        String text = (str(e.getCharSequence(android.app.Notification.EXTRA_TITLE)) + " "
                + str(e.getCharSequence(android.app.Notification.EXTRA_TEXT)) + " "
                + str(e.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT)) + " "
                + str(e.getCharSequence(android.app.Notification.EXTRA_SUB_TEXT))).trim();
        if (text.isEmpty()) return;

        final String type = PayParser.typeOf(pkg, text);
        if (type == null) return; // 无法判定渠道
        final Double payAmount = PayParser.parseAmount(text);
        if (payAmount == null) return; // 没解析出可信金额

        // 同一条系统通知的稳定标识
        String notifKey = null;
        try { notifKey = sbn.getKey(); } catch (Throwable ignore) {}
        if (notifKey == null || notifKey.isEmpty()) {
            // The fallback identity looks like com.tencent.mm|12|null|postTime, where a null tag
            // becomes the text null.
            notifKey = pkg + '|' + sbn.getId() + '|' + String.valueOf(sbn.getTag())
                    + '|' + sbn.getPostTime();
        }
        // The amount enters through Double.toString, so 12.5 gives wechat|12.5|key, and a
        // re-posted update of the same notification with the same amount hits this key.
        final String dedupKey = type + '|' + payAmount + '|' + notifKey;
        // This key is built from the merged text instead of the notification identity, so it
        // catches the same message arriving under a different key within three seconds.
        final String contentKey = type + '|' + payAmount + '|' + text; // 仅 3 秒兜底

        final long now = System.currentTimeMillis();
        // Both checks and both puts sit under one lock, so two callers cannot both pass for the
        // same key.
        synchronized (SEEN) {
            Long notifAt = SEEN.get(dedupKey);
            if (notifAt != null && now - notifAt < NOTIF_SEEN_MS) return; // 该通知已上报过
            Long contentAt = SEEN.get(contentKey);
            if (contentAt != null && now - contentAt < CONTENT_DEDUP_MS) return; // 3秒兜底
            SEEN.put(dedupKey, now);
            SEEN.put(contentKey, now);
        }

        // The settings are read after the dedup marks are stored, so a notification ignored for
        // missing settings still counts as seen for the next ten minutes.
        final String server = Prefs.server(ctx);
        final String token = Prefs.token(ctx);
        if (server.isEmpty() || token.isEmpty()) {
            Prefs.addLog(ctx, "收到 " + label(type) + " ¥" + money(payAmount) + "，但还没填服务器/令牌，已忽略");
            return;
        }

        final long ts = now / 1000L;
        final Context app = ctx.getApplicationContext();

        POOL.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("pay_type", type);
                    body.put("amount", payAmount.doubleValue());
                    body.put("text", text);
                    body.put("pkg", pkg);
                    body.put("ts", ts);
                    body.put("hash", sha1(dedupKey));
                    body.put("app_version", "1.1.0");
                    String res = Api.post(server, "/app/report.php", token, body.toString(), 12000);
                    // A null response parses as an empty object whose code defaults to 0 and lands
                    // in the failure branch, and a non-JSON body throws into the catch below.
                    JSONObject j = new JSONObject(res == null ? "{}" : res);
                    if (j.optInt("code", 0) == 1) {
                        if (j.optBoolean("matched", false)) {
                            Prefs.addLog(app, "✓ " + label(type) + " ¥" + money(payAmount)
                                    + " 已确认订单 " + j.optString("trade_no"));
                        } else if (j.optBoolean("duplicate", false)) {
                            Prefs.addLog(app, "· " + label(type) + " ¥" + money(payAmount) + " 重复通知，已跳过");
                        } else {
                            Prefs.addLog(app, "· " + label(type) + " ¥" + money(payAmount) + " 已上报，" + j.optString("msg", "未匹配到订单"));
                        }
                    } else {
                        Prefs.addLog(app, "✗ 上报失败：" + j.optString("msg", res));
                    }
                } catch (Exception ex) {
                    Prefs.addLog(app, "✗ 上报异常：" + ex.getClass().getSimpleName() + (ex.getMessage() == null ? "" : " " + ex.getMessage()));
                }
            }
        });
    }

    private static String label(String type) {
        return "alipay".equals(type) ? "支付宝" : "微信";
    }

    private static String sha1(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // Masking after the shift removes the sign extension of negative bytes, which
                // gives two lowercase hex digits per byte, 40 characters for SHA-1.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            // If the digest or the encoding is unavailable, the much shorter hex of
            // String.hashCode is returned instead.
            return Integer.toHexString(s.hashCode());
        }
    }

    private static String money(Double d) {
        return String.format(Locale.CHINA, "%.2f", d);
    }

    private static String str(CharSequence cs) {
        return cs == null ? "" : cs.toString();
    }

    private static final String TAG = "VSign";
    private static final String PKG_WECHAT = "com.tencent.mm";
    private static final String PKG_ALIPAY = "com.eg.android.AlipayGphone";
}

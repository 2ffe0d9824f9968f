/*
 * Keeps the server address, the token and a rolling text log in one private SharedPreferences
 * file. The listener service reads the settings before each report and appends its results through
 * addLog.
 */
package com.nordanix.listener;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Prefs {

    private static final String SP = "vsign";
    private static final int MAX_LOG_LINES = 60;

    private Prefs() {}

    private static SharedPreferences sp(Context c) {
        // Going through the application context lets callers pass either a service or a
        // background-task context.
        return c.getApplicationContext().getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    public static String server(Context c) {
        return sp(c).getString("server", "").trim();
    }

    public static String token(Context c) {
        return sp(c).getString("token", "").trim();
    }

    public static void save(Context c, String server, String token) {
        sp(c).edit().putString("server", server.trim()).putString("token", token.trim()).apply();
    }

    public static String log(Context c) {
        return sp(c).getString("log", "");
    }

    public static void clearLog(Context c) {
        sp(c).edit().remove("log").apply();
    }

    /** 追加一行运行日志（新行在前，旧日志最多保留 60 行） */
    public static void addLog(Context c, String line) {
        String ts = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        String old = sp(c).getString("log", "");
        StringBuilder sb = new StringBuilder();
        sb.append(ts).append("  ").append(line).append('\n');
        if (!old.isEmpty()) {
            String[] lines = old.split("\n");
            // The new line is placed first and up to 60 old lines follow, so the stored log holds
            // at most 61 lines. Each call rereads and rewrites the whole string.
            for (int i = 0; i < lines.length && i < MAX_LOG_LINES; i++) {
                sb.append(lines[i]).append('\n');
            }
        }
        sp(c).edit().putString("log", sb.toString()).apply();
    }
}

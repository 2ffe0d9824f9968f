/*
 * Decides whether a payment notification text is an incoming payment, and which channel it belongs
 * to, using fixed keyword lists and regular expressions. It keeps no state, so the same input
 * gives the same result on any thread. PayListenerService calls typeOf and then parseAmount on the
 * merged text.
 */
package com.nordanix.listener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 收款通知解析（纯函数，零副作用）。
 *
 * 关键词断言：通知里只要出现"退款 / 支出 / 付款成功 / 转账给 /
 * 已还款 / 自动扣款 / 余额宝收益 / 提现 / 账单 / 优惠券 / 红包已领取 / 话费 /
 * 充值成功 / 待付款"就一律忽略——这些要么是钱出去、要么不是入账，绝不上报。
 */
public final class PayParser {

    private PayParser() {}

    private static final String[] DENY = {"退款", "支出", "付款成功", "转账给", "已还款",
            "自动扣款", "余额宝收益", "提现", "账单", "优惠券", "红包已领取",
            "话费", "充值成功", "待付款"};

    private static final String[] NEED = {"收款", "到账", "收钱", "入账", "已收"};

    // 金额提取：容错千分位、可缺"元"，最多两位小数；按顺序尝试，取第一个有效匹配
    private static final Pattern[] PATTERNS = new Pattern[]{
            Pattern.compile("(?:收款|到账|入账|收钱|已收)\\s*(?:金额)?\\s*[:：]?\\s*[¥￥]?\\s*([0-9][0-9,]*\\.?[0-9]{0,2})\\s*元?"),
            Pattern.compile("[¥￥]\\s*([0-9][0-9,]*\\.?[0-9]{0,2})"),
            Pattern.compile("([0-9][0-9,]*\\.?[0-9]{0,2})\\s*元"),
    };

    /** 提取入账金额；非入账文本、退款/提现/扣款等返回 null */
    public static Double parseAmount(String raw) {
        if (raw == null) return null;
        String text = raw.trim();
        if (text.isEmpty()) return null;
        // Deny words are checked first, so 转账给 wins even when a receipt keyword such as 收款 also
        // appears.
        for (String d : DENY) {
            if (text.contains(d)) return null;
        }
        boolean hasKw = false;
        for (String k : NEED) {
            if (text.contains(k)) {
                hasKw = true;
                break;
            }
        }
        if (!hasKw) return null;
        // Each pattern contributes only its first match, and a value outside the open range 0 to
        // 1,000,000 moves on to the next pattern. For example, 微信收款 ¥1,234.50 matches the first
        // pattern, the commas are removed, and 1234.5 is returned after rounding to two places.
        for (Pattern p : PATTERNS) {
            Matcher m = p.matcher(text);
            if (m.find()) {
                try {
                    double v = Double.parseDouble(m.group(1).replace(",", ""));
                    if (v > 0 && v < 1_000_000) {
                        return Math.round(v * 100.0) / 100.0;
                    }
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return null;
    }

    /** 按包名判渠道；包名不匹配时按文本兜底判断，都不像则返回 null */
    public static String typeOf(String pkg, String text) {
        if ("com.tencent.mm".equals(pkg)) return "wechat";
        // Any package containing alipay counts, lowercased with the default locale; otherwise the
        // text decides, with WeChat checked first.
        if (pkg != null && pkg.toLowerCase().contains("alipay")) return "alipay";
        if (text != null) {
            if (text.contains("微信")) return "wechat";
            if (text.contains("支付宝")) return "alipay";
        }
        return null;
    }
}

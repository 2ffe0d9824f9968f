/*
 * Plain JUnit checks of PayParser: parseAmount must find a receipt keyword and no deny word, tries
 * three patterns in order, and skips a pattern whose amount is out of range; typeOf decides by
 * package first and by text second.
 */
package com.nordanix.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PayParserTest {

    @Test
    public void denyWordsWinOverReceiptKeywords() {
        assertNull(PayParser.parseAmount("转账给张三 收款 ¥10.00"));
        assertNull(PayParser.parseAmount("退款到账 5.00元"));
        assertNull(PayParser.parseAmount("余额宝收益已到账 0.12元"));
    }

    @Test
    public void receiptKeywordIsNeeded() {
        assertNull(PayParser.parseAmount("你有一条新消息 ¥10.00"));
        assertNull(PayParser.parseAmount("   "));
        assertNull(PayParser.parseAmount(null));
    }

    @Test
    public void threePatternsInOrder() {
        assertEquals(1234.5, PayParser.parseAmount("微信收款 ¥1,234.50"), 0);
        // Both the "¥" and the "元" forms are read right after the keyword, and grouping commas are
        // dropped.
        assertEquals(8.8, PayParser.parseAmount("支付宝成功收款 8.80元"), 0);
        // No number right after the keyword: the currency sign decides.
        assertEquals(3.0, PayParser.parseAmount("今日到账：共 ￥3"), 0);
        // Neither keyword-number nor currency sign: the number before 元 decides.
        assertEquals(12.0, PayParser.parseAmount("到账通知 共12元"), 0);
    }

    @Test
    public void outOfRangeFallsToNextPatternAndRoundsToCents() {
        assertNull(PayParser.parseAmount("收款 0.00元"));
        assertEquals(5.0, PayParser.parseAmount("收款1000000 实际 ¥5"), 0);
        assertNull(PayParser.parseAmount("收款 ¥2000000"));
        assertEquals(0.1, PayParser.parseAmount("收款 0.1元"), 0);
    }

    @Test
    public void typeByPackageThenText() {
        assertEquals("wechat", PayParser.typeOf("com.tencent.mm", "支付宝"));
        assertEquals("alipay", PayParser.typeOf("com.eg.android.AlipayGphone", "微信"));
        // For an unknown package, text that holds both names gives wechat, so 微信 is matched before
        // 支付宝.
        assertEquals("wechat", PayParser.typeOf("other.app", "微信支付宝"));
        assertEquals("alipay", PayParser.typeOf(null, "支付宝到账"));
        // Neither a known package nor a name in the text gives null.
        assertNull(PayParser.typeOf("other.app", "到账"));
    }
}

/*
 * Builds search-site page addresses and a JavaScript snippet that fills the page's "q" input with
 * the given text. Both addresses append a channel tag made of a fixed prefix followed by KEY and
 * KEY_POSTFIX.
 */
package com.torsaza.framework.os.android.net.easou;

import com.torsaza.framework.os.android.util.StringUtil;

import java.net.URLEncoder;

public final class EASouAPI {

    public static int _KEY = 48553;
    /**
     * Computed once when the class is initialized, so assigning _KEY later leaves KEY unchanged.
     */
    public static String KEY = Integer.toString(_KEY);
    public static String KEY_POSTFIX = "_D_1";

    /**
     * 获取搜索的内容
     */
    public static String getSearchContentJs(String szContent) {
        if (StringUtil.isEmpty(szContent)) {
            // Empty input yields null instead of a script.
            return null;
        }
        // 转义后再放入JS字符串中
        String escaped = szContent.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\r", "\\r").replace("\n", "\\n");
        String szJS = String.format("javascript:var ss=document.getElementsByName(\"q\");"
                + " if (ss.length>0) {var m_ss=ss[0];m_ss.value=\"%s\"}", escaped);
        return szJS;
    }

    /**
     * 易搜搜索小说的URL
     */
    public static String searchVolUrl(String name) {
        String strUrl = "http://book.easou.com/t/search.m?sty=1&q=" + URLEncoder.encode(name) + "&cid=bacn3504_" + KEY + KEY_POSTFIX;
        return strUrl;
    }

    public static String getHomePage() {
        String url = "http://book.easou.com/t/index.m?cid=bccn3506_" + KEY + KEY_POSTFIX;
        return url;
    }
}

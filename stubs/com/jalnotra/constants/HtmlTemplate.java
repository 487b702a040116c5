/*
 * Stand-in for the ad SDK's HtmlTemplate (com.jalnotra.constants; the SDK is not served by any
 * registry): the page that shows a cached ad picture in a WebView. KyAdInstlView replaces
 * image_path (the file name, the page's base being its folder), bitmap_width and bitmap_height.
 */
package com.jalnotra.constants;

public final class HtmlTemplate {
    public static final String IMAGE_HTML = "<html><head><meta name=\"viewport\" content=\"width=device-width\"/></head>"
            + "<body style=\"margin:0;padding:0\"><img src=\"image_path\" style=\"width:bitmap_width;height:bitmap_height\"/>"
            + "</body></html>";

    private HtmlTemplate() {
    }
}

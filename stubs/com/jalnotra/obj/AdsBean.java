/*
 * Stand-in for the ad SDK's AdsBean (com.jalnotra.obj; the SDK is not served by any registry): one
 * ad as the agent answers it (read by KyAdBaseView.readXML). Ad types: 2 a picture shown as is,
 * 4 an HTML page, others a picture shown through HtmlTemplate.IMAGE_HTML.
 */
package com.jalnotra.obj;

public class AdsBean {
    private String adId;
    private Integer adType = 0;
    private Integer displayType = 0;
    private String imageUrl;
    private String htmlContent;
    private String clickUrl;
    private String adWidth;
    private String adHeight;
    private String title;
    private String subTitle;

    public String getAdId() { return adId; }
    public void setAdId(String adId) { this.adId = adId; }
    public Integer getAdType() { return adType; }
    public void setAdType(Integer adType) { this.adType = adType; }
    public Integer getDisplayType() { return displayType; }
    public void setDisplayType(Integer displayType) { this.displayType = displayType; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getHtmlContent() { return htmlContent; }
    public void setHtmlContent(String htmlContent) { this.htmlContent = htmlContent; }
    public String getClickUrl() { return clickUrl; }
    public void setClickUrl(String clickUrl) { this.clickUrl = clickUrl; }
    public String getAdWidth() { return adWidth; }
    public void setAdWidth(String adWidth) { this.adWidth = adWidth; }
    public String getAdHeight() { return adHeight; }
    public void setAdHeight(String adHeight) { this.adHeight = adHeight; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSubTitle() { return subTitle; }
    public void setSubTitle(String subTitle) { this.subTitle = subTitle; }
}

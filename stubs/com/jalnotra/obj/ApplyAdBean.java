/*
 * Stand-in for the ad SDK's ApplyAdBean (com.jalnotra.obj; the SDK is not served by any registry):
 * the fields of an ad request, written as XML by KyAdBaseView.writeApplyAdXml.
 */
package com.jalnotra.obj;

public class ApplyAdBean {
    private String appId;
    private Integer clientType = 0;
    private Integer adMode = 0;
    private String adSize;
    private Integer adCount = 0;
    private Integer instlType = 0;
    private String token;
    private String imei;
    private String screenSize;
    private Integer testMode = 0;

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public Integer getClientType() { return clientType; }
    public void setClientType(Integer clientType) { this.clientType = clientType; }
    public Integer getAdMode() { return adMode; }
    public void setAdMode(Integer adMode) { this.adMode = adMode; }
    public String getAdSize() { return adSize; }
    public void setAdSize(String adSize) { this.adSize = adSize; }
    public Integer getAdCount() { return adCount; }
    public void setAdCount(Integer adCount) { this.adCount = adCount; }
    public Integer getInstlType() { return instlType; }
    public void setInstlType(Integer instlType) { this.instlType = instlType; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getImei() { return imei; }
    public void setImei(String imei) { this.imei = imei; }
    public String getScreenSize() { return screenSize; }
    public void setScreenSize(String screenSize) { this.screenSize = screenSize; }
    public Integer getTestMode() { return testMode; }
    public void setTestMode(Integer testMode) { this.testMode = testMode; }
}

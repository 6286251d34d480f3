/*
 * Read-only record of one web client's OS name, browser and date.
 */
package com.pelravex.core.action;

public class WebClientItem {
    private String osName;
    private String browser;
    private long date;

    public WebClientItem(String osName, String browser, long date) {
        this.osName = osName;
        this.browser = browser;
        // The stored value is the argument times 1000, e.g. 1500 becomes 1500000; 1000L keeps the
        // product in long arithmetic.
        this.date = date * 1000L;
    }

    public String getOsName() { return osName; }
    public long getDate() { return date; }
    public String getBrowser() { return browser; }
}

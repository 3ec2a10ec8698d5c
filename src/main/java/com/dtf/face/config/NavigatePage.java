/*
 * Holds the guide page's settings as bean fields: whether it is enabled, whether it needs the
 * rare-character UI, and its URL; unset, these are false, false and null.
 */
package com.dtf.face.config;

/** The guide page shown before the scan. */
public class NavigatePage {
    private boolean enable;
    private boolean needRareCharUi;
    private String url;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isNeedRareCharUi() {
        return needRareCharUi;
    }

    public void setNeedRareCharUi(boolean needRareCharUi) {
        this.needRareCharUi = needRareCharUi;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

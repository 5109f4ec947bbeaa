/*
 * Holds the store configuration as plain strings, a version value and several endpoint URLs, set
 * and read through accessors with no parsing or checking. Each field stays null until its setter
 * is called, so readers must handle null for any value that was not filled in.
 */
package com.cytavex.android.multistore.entity;

public class ConfigMultiStore {

    /**
     * Holds the version as text exactly as set; no comparison or parsing happens in this class.
     */
    private String vresionMultiStore;
    private String updateUrl;
    private String urlListMyApps;
    private String urlListFeatured;
    private String urlListWizard;
    private String urlInfoApp;
    private String urlSendSatusApp;
    private String urlNotify;
    private String urlDownload;

    /**
     * Only a setter exists for this value in this class; it is stored as given.
     */
    public void setUrlDownload(String urlDownload) {
        this.urlDownload = urlDownload;
    }

    /**
     * Returns null until setUpdateUrl has been called.
     */
    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String strUpdateUrl) {
        this.updateUrl = strUpdateUrl;
    }

    public String getVresionMultiStore() {
        return vresionMultiStore;
    }

    public void setVresionMultiStore(String vresionMultiStore) {
        this.vresionMultiStore = vresionMultiStore;
    }

    public String getUrlListMyApps() {
        return urlListMyApps;
    }

    public void setUrlListMyApps(String urlListMyApps) {
        this.urlListMyApps = urlListMyApps;
    }

    public String getUrlListFeatured() {
        return urlListFeatured;
    }

    public void setUrlListFeatured(String urlListFeatured) {
        this.urlListFeatured = urlListFeatured;
    }

    public String getUrlListWizard() {
        return urlListWizard;
    }

    public void setUrlListWizard(String urlListWizard) {
        this.urlListWizard = urlListWizard;
    }

    public String getUrlInfoApp() {
        return urlInfoApp;
    }

    public void setUrlInfoApp(String urlInfoApp) {
        this.urlInfoApp = urlInfoApp;
    }

    public String getUrlSendSatusApp() {
        return urlSendSatusApp;
    }

    public void setUrlSendSatusApp(String urlSendSatusApp) {
        this.urlSendSatusApp = urlSendSatusApp;
    }

    public String getUrlNotify() {
        return urlNotify;
    }

    public void setUrlNotify(String urlNotify) {
        this.urlNotify = urlNotify;
    }
}

package com.cytavex.android.multistore.entity;

/**
 * One message of the store server's notify answer (a msg element), as the Notifications and
 * Updates tables keep it. 0 means "not set" for the numbers and times.
 */
public class Notification {

    private long id;
    private NotificationType notificationType;
    private String applicationId;
    private String appName;
    private String message;
    private String url;
    private String title;
    private int appVersion;
    private int count;
    private int period;
    private int showedCount;
    private long expirationTime;
    private long lastShowTime;

    /**
     * A message can be kept only with a known type and while its "till" date has not passed.
     */
    public boolean validateNotif() {
        return notificationType != null
                && (expirationTime == 0 || expirationTime > System.currentTimeMillis());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(NotificationType notificationType) {
        this.notificationType = notificationType;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The message's own title; no table keeps it.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Days to wait before the message is shown again.
     */
    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getShowedCount() {
        return showedCount;
    }

    public void setShowedCount(int showedCount) {
        this.showedCount = showedCount;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public long getLastShowTime() {
        return lastShowTime;
    }

    public void setLastShowTime(long lastShowTime) {
        this.lastShowTime = lastShowTime;
    }
}

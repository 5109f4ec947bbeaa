/*
 * Holds one store app's catalog data (names, version, price, screenshots, permissions) plus its
 * current install state, and lets it cross between Android components as a Parcelable. Callers
 * fill it through setters after the no-arg constructor, and the Parcel constructor rebuilds it
 * from the exact write order of writeToParcel. getPriceButtonString combines price, currency and
 * state to pick a price label or the state's action label.
 */
package com.cytavex.android.multistore.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.cytavex.android.multistore.R;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

public class App implements Parcelable {

    private String m_strRegion;
    private String m_strAppName;
    private String m_description;
    private String m_packageName;
    private String m_apkName;
    private String m_icoURI;
    /**
     * Stored exactly as the text given to setFileSize; no unit conversion is done here.
     */
    private String fileSize;
    private String versionName;
    private String priceCurrency;
    private String developer;
    private String modifyDate;
    private String video;
    private long downloadId;
    private AppStateEnum appState;
    private PermissionsApp permissions;
    private ArrayList<String> listScreenshots;

    /**
     * Stays 0 until setVersionCode is called, and is carried through parcelling as an int.
     */
    private int versionCode = 0;
    private double priceValue;
    private boolean isShowPrice;


    /**
     * Sets appState, the screenshot list and permissions to non-null values so writeToParcel and
     * getPriceButtonString can use them without null checks.
     */
    public App() {
        appState = AppStateEnum.NOT_INSTALLED;
        listScreenshots = new ArrayList<>();
        permissions = new PermissionsApp();
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getDeveloper() {
        return developer;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    /*
     * Parcelable
     */
    public static final Creator<App> CREATOR = new Creator<App>() {
        @Override
        public App createFromParcel(Parcel in) {
            return new App(in);
        }

        @Override
        public App[] newArray(int size) {
            return new App[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written by position only, so this order must match App(Parcel) read for read;
        // a new field has to go in the same slot in both methods.
        dest.writeString(m_strRegion);
        dest.writeString(m_strAppName);
        dest.writeString(m_description);
        dest.writeString(m_packageName);
        dest.writeString(m_apkName);
        dest.writeString(m_icoURI);
        dest.writeString(fileSize);
        dest.writeString(versionName);
        dest.writeString(priceCurrency);
        // The state travels as its constant name, so appState must be non-null here and the name
        // must still be a valid AppStateEnum constant when it is read back.
        dest.writeString(appState.name());
        dest.writeString(developer);
        dest.writeString(modifyDate);
        dest.writeString(video);
        dest.writeLong(downloadId);
        dest.writeInt(versionCode);
        dest.writeDouble(priceValue);
        // The boolean is sent as 1 or 0 and read back as true only for 1.
        dest.writeInt(isShowPrice ? 1 : 0);
        dest.writeParcelable(permissions, flags);
        dest.writeStringList(listScreenshots);
    }

    private App(Parcel in) {
        // readStringList fills an existing list, so the list must be created before it is read.
        listScreenshots = new ArrayList<>();
        m_strRegion = in.readString();
        m_strAppName = in.readString();
        m_description = in.readString();
        m_packageName = in.readString();
        m_apkName = in.readString();
        m_icoURI = in.readString();
        fileSize = in.readString();
        versionName = in.readString();
        priceCurrency = in.readString();
        // valueOf throws IllegalArgumentException for a name that is not an AppStateEnum constant.
        appState = AppStateEnum.valueOf(in.readString());
        developer = in.readString();
        modifyDate = in.readString();
        video = in.readString();
        downloadId = in.readLong();
        versionCode = in.readInt();
        priceValue = in.readDouble();
        isShowPrice = in.readInt() == 1;
        // PermissionsApp's class loader is passed so the nested Creator can be found when the
        // object is rebuilt.
        permissions = in.readParcelable(PermissionsApp.class.getClassLoader());
        in.readStringList(listScreenshots);
    }

    /*
     * Gettrs and Settrs
     */
    public AppStateEnum getAppState() {
        return appState;
    }

    public void setAppState(AppStateEnum appState) {
        this.appState = appState;
    }

    public void setRegion(String strRegion) {
        this.m_strRegion = strRegion;
    }

    public String getName() {
        return m_strAppName;
    }

    public String getDescription() {
        return m_description;
    }

    public void setIconPath(String icoUri) {
        this.m_icoURI = icoUri;
    }

    public String getIconPath() {
        // A null icon path comes back as "" so callers need no null check.
        return m_icoURI == null ? "" : m_icoURI;
    }

    public void setName(String strName) {
        this.m_strAppName = strName;
    }

    public void setDescription(String Description) {
        this.m_description = Description;
    }

    public void setApkName(String FileName) {

        this.m_apkName = FileName;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getFileName() {
        return m_apkName;
    }

    public void setPackageName(String packageName) {
        this.m_packageName = packageName;
    }

    public String getPackageName() {
        return m_packageName;
    }

    public void setFileSize(String sizeInMb) {
        this.fileSize = sizeInMb;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setVersionCode(int iVersion) {
        this.versionCode = iVersion;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String strVersionName) {
        this.versionName = strVersionName;
    }

    public double getPriceValue() {
        return priceValue;
    }

    public void setPriceValue(double priceValue) {
        this.priceValue = priceValue;
    }

    public void setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    public PermissionsApp getPermissions() {
        return permissions;
    }

    public void setShowPrice(boolean isShowPrice) {
        this.isShowPrice = isShowPrice;
    }

    public ArrayList<String> getListScreenshots() {
        return listScreenshots;
    }

    public String getPriceButtonString(Context context) {
        StringBuilder strRet = new StringBuilder();
        // A price is shown only when it is non-zero and the app is not installed or a download or
        // install failed; every other case shows the state's action label.
        if (priceValue != 0 && (appState.equals(AppStateEnum.NOT_INSTALLED)
                || appState.equals(AppStateEnum.DOWNLOAD_FAILED)
                || appState.equals(AppStateEnum.INSTALLING_FAILED))) {
            // A whole number drops its decimals (3.0 gives "3"); other values get two decimals
            // through the default locale (2.5 gives "2.50").
            String priceString = priceValue == Math.round(priceValue)
                    ? String.valueOf((int) priceValue) :
                    String.format("%.2f", priceValue);
            char decimalSeparator = DecimalFormatSymbols.getInstance().getMonetaryDecimalSeparator();
            // Puts the locale's monetary separator in place of '.'; if %.2f already used a comma,
            // no '.' is left and nothing changes.
            priceString = priceString.replace('.', decimalSeparator);
            // Example: price 2.5 with a comma separator gives "2,50", then the
            // price_appbuy_currency text, then priceCurrency.
            strRet.append(priceString).append(context.getString(R.string.price_appbuy_currency)).append(priceCurrency);
        } else
            strRet.append(appState.getAction(context));
        return strRet.toString();
    }

}

/*
 * Describes one downloadable item as mutable fields with getters and setters: its URL, ttl and
 * end-of-life values, size, format, status, line, product, node and order ids, click count, three
 * flags and a local copy path. It is Parcelable: writeToParcel writes all sixteen fields and the
 * Parcel constructor reads them back in the same order, so adding or moving a field means changing
 * both together. getUrlAsUrl turns the stored string into a java.net.URL on demand.
 */
package com.cytavex.android.worklib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;

public class ToDownloadDownloads implements Parcelable {

	private String url;
	private int ttlSeconds;
	private long endOfLife;
	private String size;
	private String status;
	private String lineId;
	private String lineNumber;
	private String prodId;
	private String nodeId;
	private String orderId;
	private int clickCount;
	private boolean isDownloaded;
	private String format;
	private boolean isUnlimited;
	private boolean isTimed;
	private String localCopy;

	/**
	 * Leaves every string null, the numbers 0 and the three flags false until setters run.
	 */
	public ToDownloadDownloads() {
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes; any mismatch shifts values into the wrong
	 * fields.
	 */
	public ToDownloadDownloads(Parcel source) {
		url = source.readString();
		ttlSeconds = source.readInt();
		endOfLife = source.readLong();
		clickCount = source.readInt(); 
	    // The flag was written with writeValue as a boxed Boolean, so readValue returns a Boolean
	    // that is cast and unboxed here.
	    isDownloaded = (Boolean)source.readValue(ToDownloadDownloads.class.getClassLoader());
	    format = source.readString(); 
	    size = source.readString();
	    isUnlimited = (Boolean)source.readValue(ToDownloadDownloads.class.getClassLoader());
		status = source.readString();
		isTimed = (Boolean)source.readValue(ToDownloadDownloads.class.getClassLoader());
		lineId = source.readString(); 
		lineNumber = source.readString(); 
		prodId = source.readString(); 
		nodeId = source.readString();
		orderId= source.readString(); 
		localCopy = source.readString();
	}

	public String getUrlAsString() {
		return url;
	}

	/**
	 * Builds a new URL on each call; for a malformed string it prints the stack trace and returns
	 * null, so callers must handle null.
	 */
	public URL getUrlAsUrl() {
		URL u = null;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return u;
	}

	public int getClickCount() {
		return clickCount;
	}

	public void setClickCount(int clickCount) {
		this.clickCount = clickCount;
	}

	public boolean isDownloaded() {
		return isDownloaded;
	}

	public void setIsDownloaded(boolean isDownloaded) {
		this.isDownloaded = isDownloaded;
	}

	public String format() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public boolean isUnlimited() {
		return isUnlimited;
	}

	public void setIsUnlimited(boolean isUnlimited) {
		this.isUnlimited = isUnlimited;
	}

	public boolean isTimed() {
		return isTimed;
	}

	public void setIsTimed(boolean isTimed) {
		this.isTimed = isTimed;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Returns the same raw string as getUrlAsString.
	 */
	public String getUrl() {
		return url;
	}

	public int getTtlSeconds() {
		return ttlSeconds;
	}

	public void setTtlSeconds(int ttlSeconds) {
		this.ttlSeconds = ttlSeconds;
	}

	public long getEndOfLife() {
		return endOfLife;
	}

	public void setEndOfLife(long endOfLife) {
		this.endOfLife = endOfLife;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLineId() {
		return lineId;
	}

	public void setLineId(String lineId) {
		this.lineId = lineId;
	}

	public String getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(String lineNumber) {
		this.lineNumber = lineNumber;
	}

	public String getProdId() {
		return prodId;
	}

	public void setProdId(String prodId) {
		this.prodId = prodId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getLocalCopy() {
		return localCopy;
	}

	public void setLocalCopy(String localCopy) {
		this.localCopy = localCopy;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeInt(ttlSeconds);
		dest.writeLong(endOfLife);
		dest.writeInt(clickCount);
		// Each of the three flags goes through writeValue as a boxed Boolean, matching the
		// readValue calls in the Parcel constructor.
		dest.writeValue(isDownloaded);
		dest.writeString(format);
		dest.writeString(size);
		dest.writeValue(isUnlimited);
		dest.writeString(status);
		dest.writeValue(isTimed);
		dest.writeString(lineId);
		dest.writeString(lineNumber);
		dest.writeString(prodId);
		dest.writeString(nodeId);
		dest.writeString(orderId);
		dest.writeString(localCopy);
	}
	
	/**
	 * Android uses this creator to rebuild single instances and arrays from a parcel.
	 */
	public static Parcelable.Creator<ToDownloadDownloads> CREATOR = new Parcelable.Creator<ToDownloadDownloads>() {
	    @Override
	    public ToDownloadDownloads createFromParcel(Parcel source) {
	        return new ToDownloadDownloads(source);
	    }
	    
	    @Override
	    public ToDownloadDownloads[] newArray(int size) {
	        return new ToDownloadDownloads[size];
	    }
	};

}

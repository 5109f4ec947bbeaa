package com.cytavex.android.worklib.model;

import android.os.Parcel;

/**
 * One bought line with its downloads, as the to-download and downloaded lists give it: an order
 * line that also knows its order and line ids.
 */
public class ToDownload extends OrderBasketLine {

	private String orderId;
	private String lineId;

	public ToDownload() {
	}

	/**
	 * A copy of the line's data and downloads, for the given order and line.
	 */
	public ToDownload(OrderBasketLine line, String orderId, String lineId) {
		super(copyOf(line));
		this.orderId = orderId;
		this.lineId = lineId;
	}

	private static Parcel copyOf(OrderBasketLine line) {
		Parcel parcel = Parcel.obtain();
		line.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return parcel;
	}

	public void setThumb(String thumb) {
		setThumbnail(thumb);
	}

	public void addDownloads(ToDownloadDownloads download) {
		addDownload(download);
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getLineId() {
		return lineId;
	}

	public void setLineId(String lineId) {
		this.lineId = lineId;
	}
}

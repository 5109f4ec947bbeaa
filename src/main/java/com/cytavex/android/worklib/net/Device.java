package com.cytavex.android.worklib.net;

import android.content.Context;

import com.cytavex.android.worklib.utils.DeviceInfoUtils;

/**
 * The device as registerDevice describes it to the shop server, read through DeviceInfoUtils.
 */
public class Device {

	private final Context context;

	public Device(Context context) {
		this.context = context;
	}

	public String getName() {
		return DeviceInfoUtils.getName();
	}

	public String getIMEI() {
		return DeviceInfoUtils.getIMEI(context);
	}

	public String getSerialNumber() {
		return DeviceInfoUtils.getSN(context);
	}

	public String getModel() {
		return DeviceInfoUtils.getModel();
	}

	public String getAndroidID() {
		return DeviceInfoUtils.getANDROIDId(context);
	}

	public String getArticle() {
		return DeviceInfoUtils.getArticle(context);
	}

	/**
	 * "package|versionCode" of the calling application.
	 */
	public String getApplication() {
		return DeviceInfoUtils.getApplicationName(context);
	}
}

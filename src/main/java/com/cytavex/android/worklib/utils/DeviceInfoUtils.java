/*
 * Static helpers that read device identity: build constants, ANDROID_ID, the telephony device id
 * and a serial number, with getIMEI and getSN falling back to ANDROID_ID when their preferred
 * sources give nothing. getApplicationName combines the package name with its version code.
 */
package com.cytavex.android.worklib.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DeviceInfoUtils {

	public static String getProductName(Context c) {
		return Build.DEVICE;
	}

	public static String getANDROIDId(Context c) {
		return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getArticle(Context c) {
		return Build.BRAND;
	}

	/**
	 * Uses the telephony device id when present; a missing TelephonyManager or a null or empty id
	 * falls back to ANDROID_ID.
	 */
	public static String getIMEI(Context c) {
		String id = null;
		TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			id = tm.getDeviceId();
		}
		if (id == null || id.length() == 0) {
			id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getName() {
		return Build.DEVICE;
	}

	/**
	 * Lookup order: Build.SERIAL on API levels above 8, then the first line of
	 * /sys/class/boardinfo/sn, then of /mnt/private/id.txt, then ANDROID_ID. A serial of "unknown"
	 * counts as missing, and an unreadable file sets sn to null so the next source is tried.
	 */
	@SuppressLint("NewApi")
	public static String getSN(Context ctx) {
		String sn = null;
		if (Build.VERSION.SDK_INT > 8) {
			sn = Build.SERIAL;
		}
		if (sn != null && !sn.equals("") && !sn.equals("unknown")) {
			return sn;
		} else {
			try {
				FileReader fileReader = new FileReader("/sys/class/boardinfo/sn");
				BufferedReader reader = new BufferedReader(fileReader, 256);
				try {
					sn = reader.readLine();
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				sn = null;
			}
		}
		if (sn == null || sn.equals("")) {
			try {
				FileReader fileReader = new FileReader("/mnt/private/id.txt");
				BufferedReader reader = new BufferedReader(fileReader, 256);
				try {
					sn = reader.readLine();
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				sn = null;
			}
		}
		if (sn == null || sn.equals("")) {
			sn = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		return sn;
	}

	/**
	 * Returns the package name and versionCode joined by "|", e.g. "pkg|12", or null when the
	 * package is not found.
	 */
	public static String getApplicationName(Context ctx) {
		String appName = null;
		try {
			PackageInfo p;
			p = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			appName = ctx.getPackageName() + "|" + p.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appName;
	}
}

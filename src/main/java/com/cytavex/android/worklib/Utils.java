/*
 * Searches the system root directory tree for a file named "device.pcon" and checks whether the
 * device has a connected active network.
 */
package com.cytavex.android.worklib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class Utils {

	private static final String DEVICE_INFO = "device.pcon";

	/**
	 * Walks every readable directory under Environment.getRootDirectory depth-first and returns
	 * the path of the first match found, or null when there is none.
	 */
	public static String findDeviceInfoFilePath(Context ctx) {
		ArrayList<File> allFiles = new ArrayList<File>();

		File[] rootFiles = Environment.getRootDirectory().listFiles();
		recursiveFind(rootFiles, allFiles);

		return allFiles.size() > 0 ? allFiles.get(0).getPath() : null;
	}

	private static void recursiveFind(File[] files, ArrayList<File> allFiles) {
		// listFiles returns null for unreadable directories, so such branches are skipped instead
		// of failing.
		if (files != null)
			for (int i = 0; i != files.length; i++) {
				files[i].getAbsolutePath();
				if (files[i].isDirectory()) {
					File[] subFiles = files[i].listFiles();
					recursiveFind(subFiles, allFiles);
				} else {
					if (match(files[i].getName())) {
						allFiles.add(files[i]);
					}
				}
			}
	}

	private static boolean match(String name) {
		return name.equals(DEVICE_INFO);
	}

	/**
	 * Returns true when c is null; otherwise returns true only when an active network exists and
	 * is connected.
	 */
	public static boolean isConnected(Context c) {

		boolean ret = true;
		if (c != null) {
			ConnectivityManager conMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			conMgr.getActiveNetworkInfo();
			NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
			ret = (netInfo != null) && netInfo.isConnected();
		}
		return ret;
	}
}

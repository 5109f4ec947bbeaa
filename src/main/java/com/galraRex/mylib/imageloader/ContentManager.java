package com.galraRex.mylib.imageloader;

import android.os.Environment;

import java.io.File;

public class ContentManager {
	public ContentManager()
	{}
	/**
	 * Base folder named "RssWidget" under the external storage root.
	 */
	public static String getExternalStorageDir()
	{
		File root = Environment.getExternalStorageDirectory();
		return root.getAbsolutePath()+File.separator+"RssWidget";
	}
	public static String getExternalStorageDirForIcons()
	{
		File root = Environment.getExternalStorageDirectory();
		return root.getAbsolutePath()+File.separator+"RssWidget"+File.separator+"icons";
	}
	/**
	 * Both read-write and read-only mounts count as readable. Every other storage state counts as
	 * unreadable.
	 */
	public static boolean isReadable()
	{
		boolean mExternalStorageAvailable = false;
	    String state = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        mExternalStorageAvailable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	        mExternalStorageAvailable = true;
	    } else {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	        mExternalStorageAvailable = false;
	    }
	    return mExternalStorageAvailable;
	}
	/**
	 * Only a read-write mount counts as writeable.
	 */
	public static boolean isWriteable()
	{
		boolean mExternalStorageWriteable = false;
	    String state = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        mExternalStorageWriteable = true;
	    } else {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	        mExternalStorageWriteable = false;
	    }
	    return mExternalStorageWriteable;
	}
	/**
	 * File names are the hash code plus ".jpg" in the icons folder, where ImageStorage saves
	 * them, so a negative hash gives a name like "-42.jpg".
	 */
	public static boolean isFileExist(int hashCodeOfImage)
	{
		String imgname=hashCodeOfImage+".jpg";
		File file = new File(getExternalStorageDirForIcons()+File.separator + imgname);
	    return file.exists();
	}
}

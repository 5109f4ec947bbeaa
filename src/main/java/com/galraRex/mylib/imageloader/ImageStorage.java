/*
 * Saves icons as JPEG files in the icons folder on external storage, named by URL hash, and reads
 * them back. A static map answers whether the bitmap for a URL is held in memory. Reads and writes
 * check the storage state first and simply do nothing when it does not allow them.
 */
package com.galraRex.mylib.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ImageStorage {	
	
	private static String TAG = "ImageStorage";	
	
	private static final Map<Integer,Bitmap> images = new HashMap<Integer,Bitmap>();
	private static final List<Integer> loadingItems = new LinkedList<Integer>();	
	
	/**
	 * Returns true only when the map holds a non-null bitmap for the URL's hash. A null or empty
	 * URL gives false.
	 */
	public static boolean isImageLoaded(String imageUrl){
		if ((imageUrl == null) || (imageUrl.length()==0))
			return false;
	
		Integer photoId = imageUrl.hashCode();
		boolean bContains=images.containsKey(photoId);
		Bitmap bm = bContains ? images.get(photoId):null; 				 
		return bContains && (bm != null);
	}	
	
	/**
	 * Synchronized on the class. Returns null when storage is unreadable, the file is missing, or
	 * BitmapFactory cannot decode it.
	 */
	public synchronized static Bitmap getImageFromCard(Integer photoId){
		Bitmap bitmap=null;
		if(ContentManager.isReadable())
		{
			String imageFileName = ContentManager.getExternalStorageDirForIcons()+File.separator+photoId+".jpg";
			File file = new File(imageFileName);		
			if (file.exists())
				bitmap = BitmapFactory.decodeFile(imageFileName);						
		}
		return bitmap;
	}
	
	/**
	 * Does nothing for a null bitmap or storage that is not writable.
	 */
	public static void saveImage(Integer photoId, Bitmap bt) {
		if (bt == null)
			return;
		if(ContentManager.isWriteable())
		{
			// mkdirs creates the missing parent folder too. If it fails, the image is not saved.
			File dir = new File(ContentManager.getExternalStorageDirForIcons());
			if (!dir.exists()) {
				if (!dir.mkdirs()) //create img directory if not exist
					return;		
				
				// The .nomedia file is created only when the folder has just been made. A failure
				// is logged but does not stop the save.
				File nomedia = new File(ContentManager.getExternalStorageDirForIcons(), ".nomedia");		
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
	        String imageFileName =ContentManager.getExternalStorageDirForIcons()+File.separator+photoId.intValue()+".jpg";
	        FileOutputStream fileOut = null; 
	        try {
	                fileOut = new FileOutputStream(imageFileName); 
	                // Quality 100. JPEG keeps no alpha, so transparent pixels come back opaque.
	                bt.compress(Bitmap.CompressFormat.JPEG, 100, fileOut); 
	        } catch (FileNotFoundException e) { 
	          e.printStackTrace(); 
	          Log.e(TAG, e.getMessage(), e);	          
	        }  finally {
	        	// The stream is closed in finally, so it is closed whether or not compress
	        	// succeeded.
	        	if (fileOut != null) {
	        		try {
	        			fileOut.close();
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(TAG, e.getMessage(), e);
					} 
	        	}
	        }
		}
	}
	
	
}

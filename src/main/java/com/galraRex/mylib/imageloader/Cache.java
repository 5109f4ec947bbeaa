/*
 * Keeps decoded bitmaps in memory in an LRU cache keyed by an int, with a budget of half the app's
 * memory class, counted in bytes.
 */
package com.galraRex.mylib.imageloader;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class Cache {
	LruCache<Integer,Bitmap> lru;
	public Cache(Context c)
	{
		ActivityManager ac=(ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass=ac.getMemoryClass();
		// The half is truncated before scaling, so a memory class of 25 gives 12, times 1048576,
		// which is 12582912 bytes.
		final int cacheSize = (int) (0.5* memoryClass) * 1048576;
	  	lru=new LruCache<Integer, Bitmap>(cacheSize)
	  			{
                  @Override
                  protected int sizeOf(Integer key, Bitmap value) {
                           // The cache size will be measured in bytes rather than number of items.
                           return value.getRowBytes() * value.getHeight();
                           }
	  			};
	}
	public Bitmap get(int key)
	{
		return lru.get(key);
	}
	public void put(int key,Bitmap bitmap)
	{
		synchronized (lru) {
			// Keeps the first bitmap stored for a key, so a later put with the same key is
			// ignored.
			if(lru.get(key)==null)
				lru.put(key, bitmap);
		}
	}
}

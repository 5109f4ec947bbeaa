/*
 * Puts images from URLs into ImageViews. It checks the memory cache first, then, in mode 4 only,
 * the copy held by ImageStorage, and otherwise starts an AsyncTask that downloads, resizes, caches
 * and, in mode 4, saves the image to the card. The view's tag holds its ProgressBar, which the
 * displayer hides. A TaskDrawable placed in the view points weakly to the task that owns the view,
 * so stale tasks can be cancelled and their results dropped. initAll must be called before
 * getImage to create the shared cache and displayer.
 */
package com.galraRex.mylib.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DreamImageLoader {
	static Cache cache;
	static TranslateBitmapDisplayer displayer;
	public static Executor executor;
	
	public static void initAll(Context c)
	{
		cache=new Cache(c);
		executor= Executors.newFixedThreadPool(3);
		displayer= new TranslateBitmapDisplayer(500, 100);
		displayer.setOffset(100);
	}
	public static void getImage(String source,ImageView imv,ProgressBar prgBar,int modeForResize)
	{
		Bitmap b=null;
		// The tag carries the progress bar to TranslateBitmapDisplayer.display, which hides it
		// once a bitmap is shown.
		imv.setTag(prgBar);
		if(cache!=null)
			b=cache.get(source.hashCode());	
		if(b!=null)
		{
			displayer.display(b,imv);
		}
		else
		{
				// mode 4: icons, which are also kept on the external storage
				if(modeForResize==4&&ImageStorage.isImageLoaded(source))
				{
					b=ImageStorage.getImageFromCard(source.hashCode());
					imv.setImageBitmap(b);
				}
				else
				{
					// This returns false when the view already has a task for the same URL hash,
					// so the same image is not requested twice.
					if (cancelWorker(source.hashCode(), imv)) {
							
							// The old picture is cleared and the tag is set again before the new
							// task takes over the view.
							imv.setImageDrawable(null);
							imv.setImageBitmap(null);
							imv.setTag(prgBar);
							ImageMaker task=new ImageMaker(imv,modeForResize);
							task.key=source.hashCode();
							// This drawable marks which task owns the view, and onPostExecute
							// checks it before showing the result.
							TaskDrawable d=new TaskDrawable(task);
							imv.setImageDrawable(d);
							task.execute(source);
					}        
				}
		}
	}
	/**
	 * The task is held weakly, so the drawable in the view does not keep the task alive.
	 */
	private static class TaskDrawable extends BitmapDrawable {
	    private final WeakReference<ImageMaker> taskRef;
	
	    public TaskDrawable(
	      ImageMaker task) {
	        taskRef = new WeakReference<ImageMaker>(task);
	    }
	
	    private ImageMaker getImageMaker() {
	        return taskRef.get();
	    }
	}
	
	private static class ImageMaker extends AsyncTask<String, Void, Bitmap> {
	        private final WeakReference<ImageView> imageViewReference;
	        int modeForResize;
	        int key;
	        public ImageMaker(ImageView img,int modeForResize) {
	                 imageViewReference = new WeakReference<ImageView>(img);
	                 this.modeForResize=modeForResize;
	        }
	        @Override
	        protected Bitmap doInBackground(String... url) {
	                 // The thread is named after the URL, so it can be told apart in thread dumps.
	                 Thread.currentThread().setName(url[0] + " = ImagesLoadThread");
	                 Bitmap b = null;
	                 if(url[0] != null) {
	                         try {
	                                 URL url_conn = new URL(url[0]);
	                                 b = DreamImageResizing.getBitmap(modeForResize,url_conn);
	                         } catch (MalformedURLException e) {
	                                 e.printStackTrace();
	                         }
	                         // The bitmap is cached even if the view has moved on, so a later
	                         // request for the same URL is a cache hit.
	                         if(b != null) {
	                                 if(cache!=null)
	                                	 cache.put(url[0].hashCode(), b);
	                                 if (modeForResize == 4) {
	                     				// This check uses the same hash-plus-".jpg" name that
	                     				// saveImage writes, so each icon is written only once.
	                     				if(!ContentManager.isFileExist(url[0].hashCode()))
	                     					ImageStorage.saveImage(url[0].hashCode(), b);
	                                 }
	                         }
	                 }
	                 return b;
	        }
	        @Override
	        protected void onPostExecute(Bitmap b) {
	             Log.e("return bitmap = ", "returned bitmap = " + b);
	             // If the view has been collected, or has moved on to another picture, the bitmap
	             // stays cached but is not shown.
	             if(b!=null) {
	                       // This is an identity check: only the task whose TaskDrawable is still
	                       // in the view may show its result.
	                       if (imageViewReference.get() != null && getImageMaker(imageViewReference.get()) == this)
	                       {
	                    		 displayer.display(b,imageViewReference.get());
	                       }
	             }
	        }
	}
	
	/**
	 * Returns null for a null view, a view whose drawable is not a TaskDrawable, or a task that
	 * has been collected.
	 */
	private static ImageMaker getImageMaker(ImageView img) {
	     if (img != null) {
	         Drawable d = img.getDrawable();
	         if (d instanceof TaskDrawable) {
	             return ((TaskDrawable) d).getImageMaker();
	         }
	     }
	     return null;
	}
	/**
	 * For example, if a view holds a task for key 7, a request for key 9 cancels it and returns
	 * true, while a new request for key 7 returns false.
	 */
	private static boolean cancelWorker(int key, ImageView img) {
	     ImageMaker task = getImageMaker(img);
	     if (task != null) {
	         if (task.key != key) {
	        	 	 task.cancel(true);
	         } else {
	             // The same work is already in progress
	             return false;
	         }
	     }
	     // No task associated with the ImageView, or an existing task was
	     // cancelled
	     return true;
	}
    /**
     * Returns null if opening or reading fails. Only the read timeout of 30 seconds is set; the
     * connect timeout keeps its default.
     */
    public static InputStream getInputStreamForUrl (URL url) {
        URLConnection conn = null;
        InputStream is = null;
        try {
            conn = url.openConnection();
            conn.setReadTimeout(30000);
            is = conn.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }
}

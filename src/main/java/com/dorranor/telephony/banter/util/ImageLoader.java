/*
 * Loads user pictures over HTTP and caches them both in memory, as soft references, and as files
 * in a cache directory, both keyed by the MD5 hex of the picture URL. queueImageLoad either serves
 * a cached bitmap straight to the requester or starts a DownloadImageTask, and mTaskMap holds one
 * task per key. When the task finishes on the UI thread, it stores the bitmap, hands it to the
 * Setable and frees the key. setCacheDirectory must be called before any disk access, since the
 * cache and prune read mCacheDirectory directly.
 */
package com.dorranor.telephony.banter.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.dorranor.telephony.banter.LoginManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoader {

	private static final String LOG_TAG = "ImageUtilities";
	
	private static ImageLoader instance = null;
	
	private File mCacheDirectory;
	/**
	 * In-memory level of the cache; soft references let the garbage collector reclaim bitmaps
	 * under memory pressure, after which get returns null.
	 */
	private final HashMap<String, SoftReference<Bitmap>> mImageCache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Downloads in flight, keyed like the cache, so a second task for the same load is not
	 * started.
	 */
	private final HashMap<String, DownloadImageTask> mTaskMap = new HashMap<String, DownloadImageTask>();
	private LoginManager mLoginManager;

	protected ImageLoader(){
		mLoginManager = LoginManager.getInstance();
	}

	public static synchronized ImageLoader getInstance(){
		if(instance == null){
			instance = new ImageLoader();
		}
		return instance;
	}

	public void setCacheDirectory(File cacheDirectory){
		mCacheDirectory = cacheDirectory;
	}

	public void prune() {
		try {	
			File cacheDirectory = ensureCacheExists();
			File[] files = cacheDirectory.listFiles();
			Date now = new Date();
			for (File file : files) {
				// The .nomedia marker is kept so the directory stays hidden from the media
				// scanner.
				if (!file.getName().equals(".nomedia")) {					
					Date d = new Date(file.lastModified());
					// 1000*60*60*24*7 = 604,800,000 ms, which still fits in an int; files last
					// modified longer ago than that are deleted.
					if ((now.getTime() - d.getTime()) > (1000*60*60*24*7)) {	//	7 days
						file.delete();
					}
				}
			}
		} catch(IOException e){

		}
	}

	public void queueImageLoad(Loadable loadable, Setable setable, Activity activity){
		if(loadable != null){
			DownloadImageTask task;

			ImageLoadContext ctx = new ImageLoadContext(loadable, setable);
			String imageURL = ctx.mLoadable.getPictureURL();

			if(imageURL != null){
				// The key is hashed before the access token is appended, so a picture keeps the
				// same cache entry when the token changes.
				String imageURLMD5 = StringUtilities.md5Sum(imageURL);

				Bundle params = new Bundle();
				params.putString("access_token", mLoginManager.getAccessToken());

				imageURL += '?' + NetworkUtilities.encodeUrl(params);

				// May read and decode a disk file on the calling thread when the memory level
				// misses.
				final Bitmap bitmap = getCachedImage(imageURLMD5);
				if(bitmap != null){
					ctx.mSetable.setImage(ctx.mLoadable, bitmap);
				} else {
					task = mTaskMap.get(imageURLMD5);
					if(task != null){
						ImageLoadContext currentCtx = task.getImageLoadContext();
						// Same key with the same loadable and target: the running task will
						// deliver, so nothing more is done.
						if(currentCtx.mLoadable == loadable && currentCtx.mSetable == setable){
							// the same load is already in progress
							return;
						} else {
							// A different requester for the same key takes over: the old task is
							// cancelled, so its onPostExecute does not run and its target gets no
							// picture.
							task.cancel(true);
							mTaskMap.remove(imageURLMD5);

							task = new DownloadImageTask(ctx);

							mTaskMap.put(imageURLMD5, task);
						}
					} else {
						task = new DownloadImageTask(ctx);
						mTaskMap.put(imageURLMD5, task);
					}

					// If the executor rejects the task, this load is dropped without notice, and its
					// slot is freed so that a later request tries again.
					try{
						if(task != null){
							// An AsyncTask can be executed only once, which is why every path
							// above creates a fresh task.
							task.execute(imageURL);
						}						
					} catch (RejectedExecutionException e){
						mTaskMap.remove(imageURLMD5);

					}
				}
			}
		}
	}

	/**
	 * Fetches an image from a URL and returns the
	 * corresponding Bitmap.
	 * 
	 * @param url The URL of the image.
	 * @return The Bitmap or null in case of error.
	 */
	public Bitmap loadImageFromURL(String url) {
		if (url == null) {
			return null;
		}

		// the query carries the access token, keep it out of the log
		int queryStart = url.indexOf('?');
		String loggedUrl = queryStart >= 0 ? url.substring(0, queryStart) : url;

		Bitmap bitmap = null;
		HttpEntity entity = null;
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			// gzip is requested, so the body is unwrapped below when the server answers with
			// Content-Encoding gzip.
			request.setHeader("Accept-Encoding", "gzip");

			HttpResponse response = httpClient.execute(request);
			// Any status other than 200 leaves bitmap null.
			if (response.getStatusLine().getStatusCode() == 200) {
				entity = response.getEntity();
				// Buffering reads the whole body into memory before decoding.
				BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);

				InputStream in = null;
				try {
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						in = new GZIPInputStream(bufferedEntity.getContent());
					} else {
						in = bufferedEntity.getContent();
					}

					// decodeStream returns null when the data is not a decodable image, so a null
					// result also covers that case.
					bitmap = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					Log.e(LOG_TAG, "Could not load image from " + loggedUrl, e);
				} catch (OutOfMemoryError e) {
					Log.e(LOG_TAG, "Ran out of memory loading image from " + loggedUrl, e);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {

						}
					}
				}
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not load image from " + loggedUrl, e);
		} finally {
			if (entity != null) {
				try {
					// Releases the connection whether or not decoding succeeded.
					entity.consumeContent();
				} catch (IOException e) {
					Log.e(LOG_TAG, "Could not load image from " + loggedUrl, e);
				}
			}
		}

		return bitmap;
	}

	public Bitmap getCachedImage(Loadable loadable) {
		String imageURL = loadable.getPictureURL();
		// md5Sum returns null for a null URL, and the private overload then returns null.
		final String imageURLMD5 = StringUtilities.md5Sum(imageURL);

		return getCachedImage(imageURLMD5);
	}

	private Bitmap getCachedImage(String imgId) {
		Bitmap bitmap = null;
		if (imgId != null) {
			// Memory comes first; the disk file is read only when no reference is stored for this
			// key, and a decoded bitmap is then kept in memory too.
			SoftReference<Bitmap> bitmapRef = mImageCache.get(imgId);
			if (bitmapRef != null) {
				bitmap = bitmapRef.get();
			} else {
				File file = new File(mCacheDirectory, imgId);
				if (file.exists()) {
					InputStream stream = null;
					try {
						stream = new FileInputStream(file);					
						bitmap = BitmapFactory.decodeStream(stream, null, null);
						mImageCache.put(imgId, new SoftReference<Bitmap>(bitmap));
					} catch (FileNotFoundException e) {

					} finally {
						try {
							if (stream != null)
								stream.close();
						} catch (IOException e) {

						}
					}
				}
			}
		}
		return bitmap;
	}

	private boolean addImageToCache(Bitmap bitmap, String imgId) {
		boolean success = false;
		if(bitmap != null) {
			File cacheDirectory;
			try{
				cacheDirectory = ensureCacheExists();
			} catch (IOException e) {
				return success;
			}
			
			// The memory entry is set before the file is written, so it stays even if the file
			// cannot be opened.
			mImageCache.put(imgId, new SoftReference<Bitmap>(bitmap));
			
			File imageFile = new File(cacheDirectory, imgId);
			FileOutputStream stream = null;
			try {
				stream = new FileOutputStream(imageFile);
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			} catch (FileNotFoundException e) {
				return success;
			} finally {
				try {
					if (stream != null)
						stream.close();
				} catch (IOException e) {
					
				}
			}
			success = true;
		}
		return success;
	}
	
	public void deleteCachedImage(String imgId) {
		File file = new File(mCacheDirectory, imgId);
		if (file.exists())
			file.delete();

		// Removes both levels, so a later lookup must download again.
		mImageCache.remove(imgId);
	}
	
	private File ensureCacheExists() throws IOException {
		File cacheDirectory = mCacheDirectory;
		if(!cacheDirectory.exists()){
			cacheDirectory.mkdirs();
			// The marker tells the media scanner to skip this folder; it is created only when the
			// directory itself is new.
			new File(cacheDirectory, ".nomedia").createNewFile();
		}
		return cacheDirectory;
	}

	public interface Loadable {
		public String getPictureURL();
	}

	public interface Setable {
		public void setImage(Loadable loadable, Bitmap bitmap);
	}

	/**
	 * Pairs what to load with where to deliver it, so a running task can be compared against a new
	 * request.
	 */
	private class ImageLoadContext {
		public Loadable mLoadable;
		public Setable mSetable;

		public ImageLoadContext(Loadable loadable, Setable setable){
			mLoadable = loadable;
			mSetable = setable;
		}
	}

	private class DownloadImageTask extends AsyncTask<String, Integer, Bitmap> {

		private String mImageURL;
		private ImageLoadContext mImageLoadContext;

		public DownloadImageTask(ImageLoadContext imageLoadContext){
			super();
			mImageLoadContext = imageLoadContext;
		}

		public ImageLoadContext getImageLoadContext(){
			return mImageLoadContext;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			mImageURL = params[0];
			// Runs on a worker thread; the URL here carries the access-token query.
			return loadImageFromURL(mImageURL);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The key is recomputed from the loadable, so it matches the key used in
			// queueImageLoad only while getPictureURL returns the same value.
			String imageURL = mImageLoadContext.mLoadable.getPictureURL();
			String imageURLMD5 = StringUtilities.md5Sum(imageURL);
			if(bitmap != null) {
				addImageToCache(bitmap, imageURLMD5);
				
				mImageLoadContext.mSetable.setImage(mImageLoadContext.mLoadable, bitmap);
			}
			// The key is freed even when loading failed, so a later request can retry.
			mTaskMap.remove(imageURLMD5);
		}
	}
}

package com.sybevia;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/*
 * Shows images from the web in ImageViews: downloads them on a background thread, keeps the
 * downloaded file in FileCache and the decoded bitmap in memory, and sets it on the UI thread.
 * Views recycled by lists get only the image they last asked for.
 */
public class ImageLoader {

	/* Size (pixels) images are decoded at when the caller gives none */
	static final int REQUIRED_SIZE = 600;

	/* Decoded bitmaps keyed by size and url, shared by all loaders */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	private static final ExecutorService executorService = Executors.newFixedThreadPool(5, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ImageLoader");
			thread.setDaemon(true);
			return thread;
		}
	});

	private Handler handler = new Handler(Looper.getMainLooper());
	private FileCache fileCache;
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	public void DisplayImage(String url, ImageView imageView) {
		display(url, imageView, REQUIRED_SIZE, null);
	}

	/* Shows url in imageView decoded to about requiredSize pixels, then hides progressBar */
	void display(String url, ImageView imageView, int requiredSize, ProgressBar progressBar) {
		int size = requiredSize > 0 ? requiredSize : REQUIRED_SIZE;
		String key = size + " " + url;
		imageViews.put(imageView, key);
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			return;
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		executorService.submit(new PhotoLoader(url, size, key, imageView, progressBar));
	}

	/* Drops the decoded bitmaps of url from memory */
	static void forget(String url) {
		for (String key : memoryCache.snapshot().keySet()) {
			if (key.substring(key.indexOf(' ') + 1).equals(url)) {
				memoryCache.remove(key);
			}
		}
	}

	private Bitmap getBitmap(String url, int size) {
		File file = fileCache.getFile(url);
		Bitmap bitmap = decodeFile(file, size);
		if (bitmap != null) {
			return bitmap;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(file);
			try {
				com.sybevia.loader.Utils.CopyStream(is, os);
			} finally {
				os.close();
				is.close();
			}
			return decodeFile(file, size);
		} catch (OutOfMemoryError e) {
			memoryCache.evictAll();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			file.delete(); // no half-copied image stays in the cache
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/* The cached file decoded to about size pixels; null if it is missing or no image */
	private static Bitmap decodeFile(File file, int size) {
		if (!file.exists()) {
			return null;
		}
		try {
			return Utils.decodeSampled(file.getPath(), size);
		} catch (IOException e) {
			return null;
		}
	}

	private boolean imageViewReused(ImageView imageView, String key) {
		return !key.equals(imageViews.get(imageView));
	}

	private class PhotoLoader implements Runnable {
		private String url;
		private int size;
		private String key;
		private ImageView imageView;
		private ProgressBar progressBar;

		PhotoLoader(String url, int size, String key, ImageView imageView, ProgressBar progressBar) {
			this.url = url;
			this.size = size;
			this.key = key;
			this.imageView = imageView;
			this.progressBar = progressBar;
		}

		@Override
		public void run() {
			if (imageViewReused(imageView, key)) {
				return;
			}
			final Bitmap bitmap = getBitmap(url, size);
			if (bitmap != null) {
				memoryCache.put(key, bitmap);
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (imageViewReused(imageView, key)) {
						return;
					}
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
				}
			});
		}
	}
}

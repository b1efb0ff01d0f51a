package com.sybevia;

import android.content.Context;

import java.io.File;

/*
 * Disk cache of downloaded images, one file per url in the app's cache folder.
 */
public class FileCache {

	private static File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	public File getFile(String url) {
		return fileFor(url);
	}

	/* Forgets the image of this url (on disk and in memory), so it is downloaded again */
	public static void clear(String url) {
		if (cacheDir != null) {
			fileFor(url).delete();
		}
		ImageLoader.forget(url);
	}

	private static File fileFor(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}

package com.sybevia;

import android.os.Environment;

import java.io.File;

/*
 * Albums in the camera folder of the external storage (before Android 2.2).
 */
public class BaseAlbumDirFactory extends AlbumStorageDirFactory {

	private static final String CAMERA_DIR = "/dcim/";

	@Override
	public File getAlbumStorageDir(String albumName) {
		return new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + albumName);
	}
}

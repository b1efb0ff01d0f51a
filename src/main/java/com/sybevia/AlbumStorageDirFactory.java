package com.sybevia;

import java.io.File;

/*
 * Where the camera pictures of an album are stored.
 */
public abstract class AlbumStorageDirFactory {

	public abstract File getAlbumStorageDir(String albumName);
}

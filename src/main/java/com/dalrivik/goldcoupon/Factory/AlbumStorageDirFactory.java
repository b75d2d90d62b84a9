/*
 * Declares an abstract way to get a File directory for a given album name, leaving the location to
 * subclasses.
 */
package com.dalrivik.goldcoupon.Factory;

import java.io.File;

public abstract class AlbumStorageDirFactory {
	public abstract File getAlbumStorageDir(String albumName);
}

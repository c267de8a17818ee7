/*
 * Keeps bitmaps in a concurrent map of soft references keyed by URL, so the garbage collector may
 * reclaim them when memory runs short. Adding never replaces an existing key. A lookup that finds
 * a cleared reference removes the entry and returns null.
 */
package com.TelmeTec.Fighting.game.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryCache {
	protected int LruCacheSize = 14;

	/**
	 * The initial capacity is half of LruCacheSize, which is 7; the map still grows without limit.
	 */
	private ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			LruCacheSize / 2);

	public void cacheBitmapToMemory(String url, Bitmap bitmap) {
		if (!mSoftBitmapCache.containsKey(url)) {
			Log.i("XTAD", "--putToCacheMemory---");
			mSoftBitmapCache.put(url, new SoftReference<Bitmap>(bitmap));
		}
	}

	public Bitmap getBitmapFromMemory(String url) {
		Bitmap bitmap = null;
		SoftReference<Bitmap> bitmapReference = mSoftBitmapCache.get(url);
		if (bitmapReference != null) {
			bitmap = bitmapReference.get();
			if (bitmap != null) {
				Log.i("XTAD", "-getFromCacheMemory--success-");
				return bitmap;
			} else {
				mSoftBitmapCache.remove(url);
			}
		}
		return null;
	}

	public void clearCache() {
		if (mSoftBitmapCache != null) {
			mSoftBitmapCache.clear();
			mSoftBitmapCache = null;
		}
	}
}

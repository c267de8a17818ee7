/*
 * Stores bitmaps as PNG files in a Temp directory on external storage, naming each file after its
 * URL, and decodes them back as RGB_565. getFilePath maps a URL to a file name, so
 * cacheBitmapToDisk, checkFileExist and getBitmapFromDisk agree on where an image lives. Reading
 * measures the image in a bounds-only pass before the real decode.
 */
package com.TelmeTec.Fighting.game.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

public class DisplayCache {

	protected ExecutorService writeThread;
	/**
	 * Cache directory. It stays null when external storage is not mounted, and destory resets it
	 * to null.
	 */
	private File file;

	public DisplayCache() {
		// mkdir creates only the last level of the path, which here sits directly under the
		// storage root.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			file = new File(Environment.getExternalStorageDirectory()
					+ "/Temp/");
			if (file != null) {
				if (!file.exists()) {
					file.mkdir();
				}
			}
		}
	}

	/**
	 * A failure to open the file is printed and the bitmap is not saved; the stream is flushed and
	 * closed whenever it was opened.
	 */
	public void cacheBitmapToDisk(final String url, final Bitmap bitmap) {

		BufferedOutputStream fos = null;
		try {
			try {
				fos = new BufferedOutputStream(new FileOutputStream(new File(
						getFilePath(url))), 1024);
				Log.i("XTAD", "--putToDisplayMemory---");
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void cacheBitmapToDisk(Context context, final String url,
			final Bitmap bitmap) {

		// Falls back to the app's internal files directory when no external directory was set up,
		// and keeps it for later calls.
		if (file == null) {
			file = context.getFilesDir();
		}

		BufferedOutputStream fos = null;
		try {
			fos = new BufferedOutputStream(new FileOutputStream(new File(
					getFilePath(url))), 1024);
			Log.i("XTAD", "--putToDisplayMemory---");
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Returns null when no file exists for the URL.
	 */
	public Bitmap getBitmapFromDisk(final String url) {
		final String filePath = getFilePath(url);
		Bitmap bitmap = null;

		if (new File(filePath).exists()) {
			bitmap = getImageFromSDsFile(filePath, 1, Bitmap.Config.RGB_565);
			Log.i("XTAD", "getBitmapFromDisk--success--");
		} else {
			Log.i("XTAD", "etBitmapFromDisk--faile--");
		}
		return bitmap;
	}

	public boolean checkFileExist(final String url) {
		return new File(getFilePath(url)).exists();
	}

	private String getFilePath(final String url) {
		String url1 = url;
		if (url1 == null) {
			url1 = "";
		} else {
			url1 = url1.replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+");
		}
		File f = new File(file, url1);
		return f.getAbsolutePath();
	}

	/**
	 * Deletes the files directly inside the directory but does not descend into subdirectories;
	 * any failure is printed and ignored.
	 */
	public void clearDisplayCache() {
		try {
			if (file != null) {
				if (file.exists()) {
					File[] files = file.listFiles();
					for (File delfile : files) {
						delfile.delete();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void destory(){
		if (writeThread != null) {
			if (writeThread.isShutdown()) {
				writeThread.shutdown();
				writeThread = null;
			}
		}
		if (file != null) {
			file = null;
		}
	}

	private Bitmap getImageFromSDsFile(String path, int inSampleSize,
			Bitmap.Config preferredConfig) {
		File file = new File(path);
		if (file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				BufferedInputStream bis = new BufferedInputStream(fis);
				// opts comes back holding the source width and height from a bounds-only decode,
				// and is then reused for the full decode.
				BitmapFactory.Options opts = getOptionFromFileName(path);
				int srcWidth = opts.outWidth;
				int srcHeight = opts.outHeight;
				Rect rect = new Rect(0, 0, srcWidth, srcHeight);
				opts.inDensity = DisplayMetrics.DENSITY_HIGH;
				// Turned off again so this decode returns pixels rather than only sizes.
				opts.inJustDecodeBounds = false;
				opts.inPurgeable = true;// 同时设置才会有效
				opts.inInputShareable = true;// 当系统内存不够时候图片自动被回收
				opts.inPreferredConfig = preferredConfig;
				return BitmapFactory.decodeStream(bis, rect, opts);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}

	private BitmapFactory.Options getOptionFromFileName(String path) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// With this set, decodeFile only fills in the size fields and returns null, so the recycle
		// normally has nothing to free.
		opt.inJustDecodeBounds = true;
		ourBitmapRecycle(BitmapFactory.decodeFile(path, opt));
		return opt;
	}

	private void ourBitmapRecycle(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}

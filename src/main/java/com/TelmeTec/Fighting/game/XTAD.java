/*
 * Fetches two JSON app lists with Volley, drops entries whose package is installed or matches two
 * fixed names, and caches their images for a promotion dialog. start queues one request per URL.
 * Each response refills the matching static list through filterPack, saves the raw JSON in
 * DataStore, and may post the list to mHandler, which puts the first entry's image on disk and
 * then calls resultForDown.loadFinsh. showDialog rebuilds empty lists from the saved JSON before
 * opening Dialog_Enter. The image cache and mHandler share displayCache and cache, and stop
 * cancels every request tagged with this instance and releases both caches.
 */
package com.TelmeTec.Fighting.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.TelmeTec.Fighting.game.bean.App;
import com.TelmeTec.Fighting.game.util.DataStore;
import com.TelmeTec.Fighting.game.util.DisplayCache;
import com.TelmeTec.Fighting.game.util.MemoryCache;
import com.TelmeTec.Fighting.game.util.PackageUtil;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class XTAD extends XTAD_AB {

	private static final String TAG = "XTAD";
	private static final String NEW_TAG = "new";
	private static final String ALL_TAG = "all";

	/**
	 * Static, so every instance and other classes see the same lists; each constructor replaces
	 * them and stop sets them to null.
	 */
	public static ArrayList<App> apps_new;
	public static ArrayList<App> apps_all;

	private DisplayCache displayCache;
	private MemoryCache cache;

	/**
	 * Disk caching is on and memory caching is off by default; both flags are read on every image
	 * cache lookup and write.
	 */
	protected boolean isCacheDisplay = true;
	protected boolean isCacheMemory = false;

	// 列表加载后是否立即下载列表中第一个应用的图片
	private boolean isDownNewAtStart = true;
	private boolean isDownAllAtStart = false;

	private resultForDown resultForDown;

	/**
	 * Overwrites the static URLs of XTAD_AB, so the last instance built decides what every
	 * instance fetches. imageCache is a field initializer and has already run by the time the
	 * ImageLoader is built here.
	 */
	public XTAD(Context mContext, String url_new, String url_all) {
		URL_NEW = url_new;
		URL_ALL = url_all;

		this.mContext = mContext;

		displayCache = new DisplayCache();

		mRequestQueue = Volley.newRequestQueue(mContext);
		imageLoader = new ImageLoader(mRequestQueue, imageCache);

		cache = new MemoryCache();
		apps_new = new ArrayList<App>();
		apps_all = new ArrayList<App>();
	}

	@Override
	public void start() {
		getJsonString(URL_NEW, NEW_TAG);
		getJsonString(URL_ALL, ALL_TAG);
	}

	@Override
	public void stop() {
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(this);
		}

		if (cache != null) {
			cache.clearCache();
			cache = null;
		}

		if (displayCache != null) {
			displayCache.destory();
		}

		if (apps_new != null) {
			apps_new = null;
		}

		if (apps_all != null) {
			apps_all = null;
		}

	}

	/**
	 * The tag picks the target list, and the request is tagged with this instance so stop can
	 * cancel it. Errors are only logged, leaving the list and the saved JSON unchanged.
	 */
	private void getJsonString(final String url, final String tag) {
		JsonArrayRequest jsonArrRequest = new JsonArrayRequest(url,
				new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {
						Log.i(TAG, "--getJsonString--Success--"
								+ response.toString());
						Gson gson = new Gson();
						try {
							if (tag.equals(NEW_TAG)) {
								// Cleared before filtering so a repeat response replaces the list
								// rather than appending to it.
								apps_new.clear();
								filterPack(response.toString(), apps_new);
								Log.i(TAG, "new Apps_new:" + gson.toJson(apps_new));
								// The raw response, not the filtered list, is saved, so showDialog
								// filters it again against what is installed at that later time.
								DataStore.storeNewJsonString(mContext,
										response.toString());
								
								if (isDownNewAtStart) {
									// Message 0 carries the list itself; handleMessage reads only
									// its first entry.
									mHandler.obtainMessage(0, apps_new)
											.sendToTarget();
								}
							}

							if (tag.equals(ALL_TAG)) {
								apps_all.clear();
								filterPack(response.toString(), apps_all);
								DataStore.storeAllJsonString(mContext,
										response.toString());
								
								if (isDownAllAtStart) {
									mHandler.obtainMessage(0, apps_all)
											.sendToTarget();
								}
							}
						} catch (Exception e1) {
							// Any exception is printed and the remaining steps for that response
							// are skipped.
							e1.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i(TAG, url + "----getJsonString--error-----"
								+ error.toString());
					}
				});
		jsonArrRequest.setTag(this);
		mRequestQueue.add(jsonArrRequest);
		mRequestQueue.start();
	}

	/**
	 * Volley's ImageLoader consults this cache: memory first, then disk, with put writing back to
	 * both.
	 */
	private ImageLoader.ImageCache imageCache = new ImageLoader.ImageCache() {

		@Override
		public Bitmap getBitmap(String key) {
			Bitmap bitmap = null;
			// Removes the width and height marker so the key becomes the plain image URL, the same
			// key the handler uses when it writes to disk.
			key = key.replace("#W0#H0", "");
			key = key.trim();

			if (isCacheMemory) {
				synchronized (cache) {
					bitmap = cache.getBitmapFromMemory(key);
					if (bitmap != null) {
						return bitmap;
					}
				}
			}
			if (isCacheDisplay) {
				synchronized (displayCache) {
					bitmap = displayCache.getBitmapFromDisk(key);
					// A disk hit is copied into memory so the next lookup stops at the first
					// branch.
					if (isCacheMemory) {
						if (bitmap != null) {
							cache.cacheBitmapToMemory(key, bitmap);
						}
					}
				}
			}
			return bitmap;
		}

		@Override
		public void putBitmap(String key, Bitmap bitmap) {

			key = key.replace("#W0#H0", "");
			key = key.trim();
			Log.i(TAG, "-putBitmap-url=" + key);

			if (isCacheMemory) {
				cache.cacheBitmapToMemory(key, bitmap);
			}
			if (isCacheDisplay) {
				// The file check avoids rewriting an image the handler has already saved.
				if (!displayCache.checkFileExist(key)) {
					displayCache.cacheBitmapToDisk(key, bitmap);
				}
			}
		}
	};

	public resultForDown getResultForDown() {
		return resultForDown;
	}

	public void setResultForDown(resultForDown resultForDown) {
		this.resultForDown = resultForDown;
	}

	@Override
	public void showDialog() {
		// Refills only lists that are empty; after stop they are null and stay untouched.
		if (apps_new == null || apps_new.size() == 0) {
			String newJsonString = DataStore.getNewJsonString(mContext);

			if (apps_new != null) {
				apps_new.clear();
				filterPack(newJsonString, apps_new);
			}
		}

		if (apps_all == null || apps_all.size() == 0) {
			String allJsonString = DataStore.getAllJsonString(mContext);

			if (apps_all != null) {
				apps_all.clear();
				filterPack(allJsonString, apps_all);
			}
		}

		Intent intent = new Intent(mContext, Dialog_Enter.class);
		// Needed because mContext need not be an Activity, and starting an activity from another
		// kind of context requires a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * Parses json as a list of App and appends to apps each entry whose package is neither one of
	 * two fixed names nor installed; apps is not cleared here. The package is the text after the
	 * last '=' in the url, so "…?id=com.example.game" gives "com.example.game"; with no '=' the
	 * whole url is used. Any parse or per-entry failure is printed and stops the loop, keeping the
	 * entries already added.
	 */
	public void filterPack(String json, ArrayList<App> apps) {
		Gson gson = new Gson();

		try {
			ArrayList<App> all = gson.fromJson(json,
					new TypeToken<List<App>>() {
					}.getType());

			if (all != null) {
				for (App app : all) {
					String url = app.getUrl();
					url = url.substring(url.lastIndexOf("=") + 1, url.length());
					Log.i(TAG, url);
					if (url.equals("com.do.Captain") || url.equals("a.x.c")
							|| PackageUtil.checkPackageExit(mContext, url)) {
					} else {
						Log.i(TAG, "addPackage:" + url);
						apps.add(app);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Callback fired once the first app's image is on disk, whether it was already present or was
	 * just downloaded.
	 */
	public interface resultForDown {
		public void loadFinsh();
	}

	/**
	 * Created on the constructing thread, so handleMessage runs on that thread's looper.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ArrayList<App> list = (ArrayList<App>) msg.obj;
			if (list != null) {
				if (list.size() != 0) {
					final App app = list.get(0);
					// An image already on disk skips the download and reports completion at once.
					if (displayCache.checkFileExist(app.getImg())) {
						if (resultForDown != null) {
							resultForDown.loadFinsh();
						}
					} else {
						// Zero width and height ask for the image unscaled. With no error
						// listener, a failed download never calls loadFinsh.
						ImageRequest imageRequest = new ImageRequest(app.getImg(),
								new Response.Listener<Bitmap>() {

									@Override
									public void onResponse(Bitmap response) {
										Log.i(TAG, response + "--onResponse---"
												+ app.getImg());

										// When disk caching is off the bitmap is dropped, but
										// loadFinsh is still called.
										if (isCacheDisplay) {
											displayCache.cacheBitmapToDisk(
													app.getImg(), response);
										}
										if (resultForDown != null) {
											resultForDown.loadFinsh();
										}
									}
								}, 0, 0, null, null);
						// Tagged with the outer instance so stop cancels it along with the list
						// requests.
						imageRequest.setTag(XTAD.this);
						mRequestQueue.add(imageRequest);
						mRequestQueue.start();

					}
				}
			}
		}

	};

	public boolean isCacheDisplay() {
		return isCacheDisplay;
	}

	public void setCacheDisplay(boolean isCacheDisplay) {
		this.isCacheDisplay = isCacheDisplay;
	}

	public boolean isCacheMemory() {
		return isCacheMemory;
	}

	public void setCacheMemory(boolean isCacheMemory) {
		this.isCacheMemory = isCacheMemory;
	}

	public boolean isDownNewAtStart() {
		return isDownNewAtStart;
	}

	public void setDownNewAtStart(boolean isDownNewAtStart) {
		this.isDownNewAtStart = isDownNewAtStart;
	}

	public boolean isDownAllAtStart() {
		return isDownAllAtStart;
	}

	public void setDownAllAtStart(boolean isDownAllAtStart) {
		this.isDownAllAtStart = isDownAllAtStart;
	}

	public ArrayList<App> getApps_new() {
		return apps_new;
	}

	public void setApps_new(ArrayList<App> apps_new) {
		XTAD.apps_new = apps_new;
	}

	public ArrayList<App> getApps_all() {
		return apps_all;
	}

	public void setApps_all(ArrayList<App> apps_all) {
		XTAD.apps_all = apps_all;
	}

}

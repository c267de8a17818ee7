/*
 * Abstract base holding what an ad loader shares (context, request queue, the two list URLs and an
 * image loader) and the start, stop and showDialog calls.
 */
package com.TelmeTec.Fighting.game;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

public abstract class XTAD_AB {
	public Context mContext;
	protected RequestQueue mRequestQueue;
	public static String URL_NEW;
	public static String URL_ALL;
	protected static ImageLoader imageLoader;
	
	public abstract void showDialog();
	
	public abstract void start();
	
	public abstract void stop();
}

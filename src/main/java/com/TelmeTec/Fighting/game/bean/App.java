package com.TelmeTec.Fighting.game.bean;

/**
 * One entry of an app list: the app's store URL and the URL of its image.
 */
public class App {

	/**
	 * With no setters, these fields keep whatever the object was built with.
	 */
	private String url;
	private String img;

	public String getUrl() {
		return url;
	}

	public String getImg() {
		return img;
	}
}

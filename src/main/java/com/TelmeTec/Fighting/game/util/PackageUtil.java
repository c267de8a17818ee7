/*
 * Checks whether a package is installed: the package manager's lookup either returns its info, or
 * throws NameNotFoundException, which maps to false.
 */
package com.TelmeTec.Fighting.game.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtil {

	/**
	 * Returns true when the package is installed.
	 */
	public static boolean checkPackageExit(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}

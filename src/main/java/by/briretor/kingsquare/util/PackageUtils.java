/*
 * Answers questions about installed packages and about this app's own build through the
 * PackageManager. Each check asks for a package by name and treats any exception as not installed
 * or not debuggable.
 */
package by.briretor.kingsquare.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

public class PackageUtils {
	private static final String FULL_VERSION = "by.briretor.kingsquare.full";
	private static final String BALDA_2 = "by.briretor.balda"; 
	/**
	 * isHelpersInstalled returns true if any one of these names is installed.
	 */
	private static final String[] packages = new String[] {
		"windapps.podskazka"
	};

	public static boolean isBalda2Installed(Context ctx) {
		return isPackageInstalled(ctx, BALDA_2);
	}
	
	public static boolean isHelpersInstalled(Context ctx) {
		for (String packageName : packages) {
			if (isPackageInstalled(ctx, packageName)) {
				return true;
			}
		}
		
		return false;
	}

	public static boolean isFullVersionInstalled(Context ctx) {
		return isPackageInstalled(ctx, FULL_VERSION); 
	}
	
	private static boolean isPackageInstalled(Context ctx, String packageName) {
		// getPackageInfo throws NameNotFoundException for an absent package, which the catch turns
		// into false.
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
			return packageInfo != null;
		} catch (Exception e) {
		}
		
		return false;
	}

	public static boolean isDebugMode(Context ctx) {
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			int flags = packageInfo.applicationInfo.flags;

			// Reads the debuggable flag from this app's own manifest, not from Consts.
			if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				return true;
			}
		} catch (Exception e) {
		} 

		return false;
	}

	public static boolean isFreeVersion(Context ctx) {
		// Decided by this app's own package name, not by whether the full package is also
		// installed.
		return !FULL_VERSION.equals(ctx.getPackageName());
	}
}

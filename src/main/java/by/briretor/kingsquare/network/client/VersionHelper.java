package by.briretor.kingsquare.network.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class VersionHelper {
    
    /** Returns the application version code, or -1 if the package is not found. */
    public static int getVersion(Context ctx) {
        final PackageManager manager = ctx.getPackageManager();
        // -1 stays when the package is not found, and is sent unchanged as the version.
        int version = -1;
        try {
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {}
        return version;
    }
    
}

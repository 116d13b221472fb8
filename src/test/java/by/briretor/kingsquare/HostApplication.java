/*
 * Makes bindService work under Robolectric by building a NetworkService directly and handing its
 * binder over.
 */
package by.briretor.kingsquare;

import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;

/** The host's part that Robolectric leaves out: binding the declared NetworkService creates a fresh one. */
public class HostApplication extends Application {

    @Override
    public boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        NetworkService service = Robolectric.buildService(NetworkService.class, intent).create().get();
        final IBinder binder = service.onBind(intent);
        // The callback is posted rather than called, so it arrives on a later run of the main
        // looper, as a real bind would.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                connection.onServiceConnected(intent.getComponent(), binder);
            }
        });
        return true;
    }

    /**
     * Unbinding does nothing; the service built in bindService is never destroyed here.
     */
    @Override
    public void unbindService(ServiceConnection connection) {
    }
}

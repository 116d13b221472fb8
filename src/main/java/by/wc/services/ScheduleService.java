/*
 * On its first start command the service launches one background thread running ScheduleTask with
 * itself as argument; later start commands find workerThread set and start nothing more.
 * awaitResult returns result at once if it is set. Otherwise it sends message 1 to ScheduleHandler
 * and polls every 10 ms, ignoring interruptions, until the volatile field becomes non-null, so the
 * caller stays blocked until then.
 */
package by.wc.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import by.wc.DebugConfig;

public class ScheduleService extends Service {
    private Handler handler;
    Thread workerThread;

    volatile String result;


    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    public ScheduleService() {
        handler = new ScheduleHandler(this);
    }

    public final String awaitResult() {
        if (result == null) {
            handler.sendEmptyMessage(1);
            while (result == null) {
                try {
                    Thread.sleep(10);
                } catch (final Exception e) {
                }
            }
        }
        return result;
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (workerThread == null) {
            workerThread = new Thread(new ScheduleTask(this));
            workerThread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static void log(final String message) {
        if (DebugConfig.DEBUG) {
            Log.i("__", message);
        }
    }


}

/*
 * On each broadcast it receives, sets a repeating wakeup alarm on the elapsed-time clock that
 * fires AlarmReceiver one second later and then hourly. It uses the same PendingIntent each time
 * (same Intent, request code 0, no flags), so a later call replaces the earlier alarm instead of
 * adding a second one.
 */
package by.wc.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import by.wc.DebugConfig;

public class PowerReceiver extends BroadcastReceiver {
    

    @Override
    public void onReceive(Context context, Intent intent) {
        if(DebugConfig.DEBUG) {
            Log.i("__", "PowerReceiver.onReceive");
        }
        final AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        final Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        final PendingIntent pending = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

        mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000,
                             DateUtils.HOUR_IN_MILLIS, pending);

    }
    
}

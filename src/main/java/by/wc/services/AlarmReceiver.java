/*
 * Starts ScheduleService each time it receives a broadcast, such as the repeating alarm that
 * PowerReceiver sets.
 */
package by.wc.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Intent scheduleIntent = new Intent(context, ScheduleService.class);
        context.startService(scheduleIntent);

    }

}

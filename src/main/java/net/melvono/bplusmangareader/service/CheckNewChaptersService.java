/*
 * Keeps a repeating RTC_WAKEUP alarm that broadcasts to CheckUpdateBroadcastReceiver. The alarm is
 * registered on the first start command and cancelled when the service is destroyed. The
 * alarmManager, pendingIntent and alarmStarted fields are shared between onStartCommand and
 * onDestroy.
 */
package net.melvono.bplusmangareader.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import net.melvono.bplusmangareader.broadcastreceiver.CheckUpdateBroadcastReceiver;

public class CheckNewChaptersService extends Service {

    private AlarmManager alarmManager = null;
    private PendingIntent pendingIntent;

    private boolean alarmStarted = false;

    public CheckNewChaptersService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flag turns later start commands on the same instance into no-ops, so the alarm is
        // not registered again on each call. A recreated instance starts with false and registers
        // the alarm again.
        if (!alarmStarted) {
            alarmStarted = true;
            if (alarmManager != null && pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
            }
            pendingIntent = createPendingIntent();
            // The first broadcast fires 10000 ms (10 s) after this call, then at the 21600000 ms
            // interval.
            alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
            //every 6 hours
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + 10000), 21600000, pendingIntent);
        }

        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // instance sets the alarm up again.
        return START_STICKY;
    }

    private PendingIntent createPendingIntent() {
        Intent intent  = new Intent(this, CheckUpdateBroadcastReceiver.class);
        return PendingIntent.getBroadcast(this, 0, intent, 0);
    }

    @Override
    public void onDestroy() {
        if (alarmManager != null && pendingIntent != null) {
            //Cancel alarm
            try {
                alarmManager.cancel(pendingIntent);
                alarmStarted = false;
                alarmManager = null;
                pendingIntent = null;
            } catch (Exception ex) {

            }
        }
        super.onDestroy();
    }
}

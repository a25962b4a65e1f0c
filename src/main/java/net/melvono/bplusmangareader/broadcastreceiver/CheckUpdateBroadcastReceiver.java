package net.melvono.bplusmangareader.broadcastreceiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import net.melvono.bplusmangareader.service.CheckNewChaptersIntentService;

/**
 * Woken by CheckNewChaptersService's alarm: runs the new-chapter check in
 * CheckNewChaptersIntentService under a wake lock, which the service releases when it is done.
 */
public class CheckUpdateBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The wake lock taken here lasts until the service completes this intent, so the device
        // stays awake through the whole check.
        startWakefulService(context, new Intent(context, CheckNewChaptersIntentService.class));
    }
}

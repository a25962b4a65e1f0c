/*
 * Runs ChapterChecker.checkChapters once for each delivered intent on the IntentService worker
 * thread, and logs any exception instead of letting it escape.
 */
package net.melvono.bplusmangareader.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import net.melvono.bplusmangareader.broadcastreceiver.CheckUpdateBroadcastReceiver;

import unnamed.ChapterChecker;

public class CheckNewChaptersIntentService extends IntentService {

    public CheckNewChaptersIntentService() {
        super(CheckNewChaptersIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            ChapterChecker.checkChapters(this);
        } catch (Exception ex) {
            Log.e("B+ Manga Reader", "" + ex.getMessage(), ex);
        } finally {
            // This call sits in finally so it runs after a successful check and after a logged
            // failure.
            CheckUpdateBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

}

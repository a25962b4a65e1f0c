/*
 * Application subclass that starts ACRA crash reporting in onCreate, sending reports to the form
 * URI set in the annotation.
 */
package net.melvono.bplusmangareader;

import android.app.Application;

import org.acra.ACRA;

import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formUri = "https://collector.tracepot.com/YOUR_APP_ID "
)

public class BApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
    }
}

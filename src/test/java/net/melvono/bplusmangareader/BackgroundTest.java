package net.melvono.bplusmangareader;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import com.startapp.android.publish.common.sensors.SensorReporter;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mangasite.MangaSite;
import net.melvono.bplusmangareader.activity.MainActivity;
import net.melvono.bplusmangareader.broadcastreceiver.CheckUpdateBroadcastReceiver;
import net.melvono.bplusmangareader.service.CheckNewChaptersIntentService;
import net.melvono.bplusmangareader.service.ClearCacheService;
import unnamed.AppUtils;
import unnamed.MangaDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundTest extends AppTestBase {
    /**
     * The Robolectric application; preferences, the database, system services and the checks below
     * all go through this one context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Looks up the notification posted under id 1, the id the tests read for new chapters; it
     * returns null when none was posted, which the tests use to assert that a check found nothing.
     */
    private Notification newChaptersNotification() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /**
     * onReceive only starts a service, so runStartedServices runs it at once; asserting exactly
     * one ran shows the receiver started the check and nothing else.
     */
    private void check() {
        new CheckUpdateBroadcastReceiver().onReceive(context, new Intent());
        assertEquals(1, runStartedServices());
    }

    @Test
    public void checkFindsNewChaptersOfTheBookmarksNotifiesAndThenFindsNothingMore() {
        MangaSite.Series moon = site.series("101");
        MangaDatabase database = new MangaDatabase(context).open();
        // The bookmark stores chapter 0 as the last one seen, so the chapter added next is the
        // single new one and the notification reads "1 New chapters".
        database.insertBookmark(moon.title, moon.url(), moon.id, moon.chapters.get(0).url());
        MangaSite.Chapter added = site.addChapter(moon, "4", "English");

        check();
        Notification notification = newChaptersNotification();
        assertNotNull(notification);
        assertEquals("1 New chapters", shadowOf(notification).getContentText().toString());
        assertEquals(Collections.singleton("101"), PreferenceManager.getDefaultSharedPreferences(context).getStringSet("setting_series_new_chapter", null));
        // Column 3 of the bookmark row now holds the added chapter's URL; because the stored
        // chapter moved forward, the second check below finds nothing to report.
        assertEquals(added.url(), database.getBookmarks().get(0)[3]);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getLong("last_check_update", -1) > 0);

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Notifications were cancelled first, so null here proves this check posted nothing rather
        // than leaving the earlier notification in place.
        check();
        assertNull(newChaptersNotification());
        database.close();
    }

    @Test
    public void checkKeepsOnlyTheChosenLanguages() {
        // commit writes synchronously, so the language filter is stored before the check reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("setting_languages", Collections.singleton("English")).commit();
        MangaSite.Series moon = site.series("101");
        MangaDatabase database = new MangaDatabase(context).open();
        database.insertBookmark(moon.title, moon.url(), moon.id, moon.chapters.get(1).url());
        // The only added chapter is French while only English is chosen, so the filter leaves
        // nothing new to notify.
        site.addChapter(moon, "4", "French");
        check();
        assertNull(newChaptersNotification());
        database.close();
    }

    @Test
    public void checkWithoutBookmarksOrSiteReportsNothingButRecordsTheTime() {
        // With no bookmarks there is nothing to report, yet the time of the check is still
        // recorded in last_check_update.
        check();
        assertNull(newChaptersNotification());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getLong("last_check_update", -1) > 0);

        MangaSite.Series moon = site.series("101");
        MangaDatabase database = new MangaDatabase(context).open();
        database.insertBookmark(moon.title, moon.url(), moon.id, moon.chapters.get(2).url());
        database.close();
        // The bookmark now exists, but with the site unreachable the check must still post no
        // notification.
        site.setReachable(false);
        check();
        assertNull(newChaptersNotification());
    }

    @Test
    public void launchSchedulesTheSixHourCheck() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs whatever services the launch started, as the system would, before the alarm is
        // inspected.
        runStartedServices();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 21600000 ms is 6 h × 60 min × 60 s × 1000 ms.
        assertEquals(21600000L, alarm.getIntervalMs());
        // The alarm's pending intent targets the same receiver that check() calls by hand.
        assertEquals(CheckUpdateBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Builds 5000 bytes of cache: five 1000-byte files, even indices (0, 2, 4) under cache/chapter
     * and odd ones (1, 3) in the cache root, so trimming must count both levels.
     */
    private List<File> cacheFiles() throws IOException {
        List<File> files = new ArrayList<>();
        File folder = new File(context.getCacheDir(), "chapter");
        folder.mkdirs();
        for (int i = 0; i < 5; i++) {
            File file = new File(i % 2 == 0 ? folder : context.getCacheDir(), "file" + i);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[1000]);
            }
            // Times one minute apart, file0 oldest, give a fixed oldest-first order independent of
            // the folder.
            file.setLastModified(1000000000000L + i * 60000L);
            files.add(file);
        }
        return files;
    }

    @Test
    public void cacheIsTrimmedOldestFirstToTheLimit() throws IOException {
        List<File> files = cacheFiles();
        // The cache holds 5000 bytes and the limit is 3000; deleting the two oldest files, file0
        // (chapter folder) and file1 (root), frees 2000 bytes and reaches the limit, matching
        // false, false, true, true, true.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("setting_cache_limit", "3000").commit();
        // handleIntent runs the service's work synchronously on the test thread.
        Robolectric.buildIntentService(ClearCacheService.class).create().handleIntent();
        assertEquals(List.of(false, false, true, true, true), List.of(files.get(0).exists(), files.get(1).exists(),
                files.get(2).exists(), files.get(3).exists(), files.get(4).exists()));
    }

    @Test
    public void cacheLimitZeroKeepsEverything() throws IOException {
        List<File> files = cacheFiles();
        // No setting_cache_limit is stored here, and the test expects all five files to stay.
        Robolectric.buildIntentService(ClearCacheService.class).create().handleIntent();
        for (File file : files) {
            assertTrue(file.exists());
        }
    }

    @Test
    public void coverIsFoundOnThePopupScaledCachedAndAnnounced() {
        // "303" is the series id and "DCS" the action broadcast when the cover is ready; the
        // download runs in a started service.
        AppUtils.downloadSerieCover(Robolectric.buildActivity(android.app.Activity.class).setup().get(), "303", "DCS");
        runStartedServices();
        // The request to comic_pop with id 303 shows the cover was looked up on the series popup
        // page.
        assertTrue(site.requests().contains("bato.to/comic_pop?id=303"));
        File cover = new File(context.getCacheDir(), "cover_303");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the stored image's size, which must be the scaled 182 by
        // 256.
        BitmapFactory.decodeFile(cover.getPath(), options);
        assertEquals(182, options.outWidth);
        assertEquals(256, options.outHeight);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("DCS", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void crashReportingIsSetUpByTheApplication() {
        // The application installs ACRA's ErrorReporter as the default uncaught-exception handler
        // while starting up, before any test code runs.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof org.acra.ErrorReporter);
    }

    @Test
    public void sensorReadingsAreReportedOnceEverySensorHasReported() throws Exception {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        List<JSONArray> results = new ArrayList<>();
        // The reporter hands each finished batch of readings to results.add.
        new SensorReporter(context, results::add).registerSensors();

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(manager.getDefaultSensor(Sensor.TYPE_LIGHT), new float[]{42f}).build());
        // With only the light sensor reported, nothing is handed over yet.
        assertTrue(results.isEmpty());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(manager.getDefaultSensor(Sensor.TYPE_PRESSURE), new float[]{1000f}).build());

        assertEquals(1, results.size());
        // One array holding two entries, one per sensor; entry 0 is the light reading of 42.
        assertEquals(2, results.get(0).length());
        assertEquals(Sensor.TYPE_LIGHT, results.get(0).getJSONObject(0).getInt("type"));
        assertEquals(42.0, results.get(0).getJSONObject(0).getJSONArray("values").getDouble(0), 0.0);
        // No listeners remain, so once every sensor has reported the reporter unregisters itself.
        assertTrue(sensors.getListeners().isEmpty());
    }
}

/*
 * Tests of the settings screen. openSettings() builds SettingsActivity and finds its
 * SettingsFragment, then waits for the clear-cache summary before any test acts. Preferences are
 * triggered by calling their click listeners directly. Answers from the restore picker and the
 * folder chooser are handed to the fragment's onActivityResult with request code 1 or 0 and result
 * code 1, the same values those activities return. Outcomes are checked through toasts,
 * preferences, summaries, backup files and the database.
 */
package net.melvono.bplusmangareader.activity;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;

import mangasite.MangaSite;
import net.melvono.bplusmangareader.AppTestBase;
import net.melvono.bplusmangareader.R;
import net.melvono.bplusmangareader.service.CheckNewChaptersIntentService;
import net.melvono.bplusmangareader.widget.directorychooser.DirectoryChooserActivity;
import unnamed.MangaDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {
    private SettingsActivity activity;
    private SettingsActivity.SettingsFragment fragment;

    private void openSettings() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The wait ends once the clear-cache summary has been filled in, so no test acts on a
        // screen still being prepared.
        waitFor(() -> fragment.findPreference("preference_clear_cache").getSummary() != null);
    }

    private Preference click(String key) {
        Preference preference = fragment.findPreference(key);
        // Calling the listener directly skips the preference view. A key whose preference has no
        // click listener throws NullPointerException here.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return preference;
    }

    private String toast() {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        // Toasts are reset after reading, so the next call waits for a new toast instead of seeing
        // the same text again.
        ShadowToast.reset();
        return text;
    }

    private File backupFolder() throws IOException {
        File folder = new File(activity.getFilesDir(), "backups");
        // The folder is only stored in the backup setting, not created; a backup is expected to
        // create it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("setting_backup_folder", folder.getPath()).commit();
        return folder;
    }

    private void restore(String path) {
        // Request code 1 and result code 1 with the "selected_file" extra match what the restore
        // picker returns.
        fragment.onActivityResult(1, 1, new Intent().putExtra("selected_file", path));
    }

    @Test
    public void backupThenRestoreBringsBackBookmarksAndProgress() throws IOException {
        openSettings();
        File folder = backupFolder();
        MangaSite.Series moon = site.series("101");
        MangaDatabase database = new MangaDatabase(activity).open();
        database.insertBookmark(moon.title, moon.url(), moon.id, moon.chapters.get(0).url());
        database.setChapterProgression(moon.chapters.get(1).url(), 2, 3, true);

        click("setting_backup_manual");
        assertEquals(activity.getString(R.string.toast_backup_success), toast());
        String[] files = folder.list();
        assertEquals(1, files.length);
        // The backup file name is "backup_" followed by 14 digits.
        assertTrue(files[0].matches("backup_\\d{14}\\.json"));

        database.resetTables();
        // A bookmark added after the backup is used to check whether restoring replaces the tables
        // or merges into them.
        database.insertBookmark("Other", "https://bato.to/comic/_/comics/other-r9", "9", null);
        click("setting_restore");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        RestoreActivity picker = Robolectric.buildActivity(RestoreActivity.class, pick).setup().get();
        ListView choices = (ListView) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Choosing the first entry in the picker returns result code 1 with the path of the
        // backup.
        choices.performItemClick(null, 0, 0);
        assertEquals(1, shadowOf(picker).getResultCode());
        restore(shadowOf(picker).getResultIntent().getStringExtra("selected_file"));
        assertEquals(activity.getString(R.string.toast_restore_success), toast());

        // Only the backed-up bookmark remains, so the restore replaced the tables rather than
        // merging the newer "Other" entry.
        assertEquals(1, database.getBookmarks().size());
        assertEquals(moon.title, database.getBookmarks().get(0)[0]);
        assertEquals(moon.chapters.get(0).url(), database.getBookmarks().get(0)[3]);
        Object[] progress = database.getChapterProgressions(moon.chapters.get(1).url());
        // Progress index 1 is the last page and index 2 the read flag, both as saved before the
        // backup.
        assertEquals(2, progress[1]);
        assertEquals(true, progress[2]);
        database.close();
    }

    @Test
    public void brokenBackupFailsAndKeepsTheData() throws IOException {
        openSettings();
        File broken = new File(backupFolder(), "backup_20160101000000.json");
        broken.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(broken)) {
            // The JSON stops partway through a progression entry, so parsing fails after a
            // bookmark has already been read.
            writer.write("{\"bookmarks\": [{\"serie\": \"A\", \"url\": \"u\"}], \"progressions\": [{\"url_chapter_hash\": \"x\"");
        }
        MangaDatabase database = new MangaDatabase(activity).open();
        database.insertBookmark("Kept", "https://bato.to/comic/_/comics/kept-r7", "7", null);
        restore(broken.getPath());
        assertEquals(activity.getString(R.string.toast_restore_failed), toast());
        // The failed restore leaves the existing bookmark as it was.
        assertEquals(1, database.getBookmarks().size());
        assertEquals("Kept", database.getBookmarks().get(0)[0]);
        database.close();
    }

    @Test
    public void backupIntoAFolderThatCannotBeMadeFails() throws IOException {
        openSettings();
        File file = new File(activity.getFilesDir(), "plain-file");
        file.createNewFile();
        // The backup folder is placed under a plain file, so it cannot be created and the backup
        // fails.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("setting_backup_folder", new File(file, "backups").getPath()).commit();
        click("setting_backup_manual");
        assertEquals(activity.getString(R.string.toast_backup_failed), toast());

        // a database left by a newer version of the app cannot be opened
        backupFolder();
        android.database.sqlite.SQLiteDatabase newer = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(activity.getDatabasePath("BplusDB"), null);
        // Raising the stored database version to 4 makes opening the app's database fail, so the
        // backup fails too.
        newer.setVersion(4);
        newer.close();
        click("setting_backup_manual");
        assertEquals(activity.getString(R.string.toast_backup_failed), toast());
    }

    @Test
    public void backupFolderIsChosenInTheChooserAndStored() throws IOException {
        openSettings();
        File base = new File(activity.getFilesDir(), "storage");
        new File(base, "comics").mkdirs();
        new File(base, "albums").mkdirs();
        // The stored folder does not exist, so the chooser must fall back to an existing folder.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("setting_backup_folder", new File(base, "missing").getPath()).commit();

        click("setting_backup_folder");
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DirectoryChooserActivity.class.getName(), intent.getComponent().getClassName());
        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, intent).setup().get();
        // The folder list is the second child of the chooser layout, and its third child, used
        // below, confirms the choice.
        ListView folders = (ListView) ((android.view.ViewGroup) ((android.view.ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // "..", "albums", "comics": the missing folder opened at its parent
        assertEquals(3, folders.getAdapter().getCount());
        // Entry 2 is "comics", which the chooser enters before the choice is confirmed.
        folders.performItemClick(null, 2, 0);
        ((android.view.ViewGroup) ((android.view.ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick();
        assertEquals(1, shadowOf(chooser).getResultCode());

        // Request code 0 marks a folder choice; the fragment stores the absolute path and shows it
        // as the summary.
        fragment.onActivityResult(0, 1, shadowOf(chooser).getResultIntent());
        String chosen = new File(base, "comics").getAbsolutePath();
        assertEquals(chosen, PreferenceManager.getDefaultSharedPreferences(activity).getString("setting_backup_folder", null));
        assertEquals(chosen, fragment.findPreference("setting_backup_folder").getSummary());
    }

    @Test
    public void languagesAreSavedAndFilterTheSeriesChapters() {
        openSettings();
        click("setting_languages");
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListView languages = (ListView) dialog.findViewById(R.id.listViewMultiSelect);
        // Clicking entry 0 toggles it, and after confirming the stored language set is only
        // "English".
        languages.performItemClick(null, 0, 0);
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals(Collections.singleton("English"), PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("setting_languages", null));

        MainActivity main = MainActivityTest.launch();
        // The language setting also filters the series screen opened afterwards.
        MainActivity.openSerie(main, site.series("101").url());
        // the header and the three English chapters
        assertEquals(4, MainActivityTest.shownList(main, MainActivity.SerieFragment.class).getCount());
    }

    @Test
    public void cacheIsMeasuredAndCleared() throws IOException {
        File page = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "123/page");
        page.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(page)) {
            // 2048 characters written one byte each give 2048 bytes, which the summary shows as
            // 2048 / 1024 = 2.00 KiB.
            writer.write(new char[2048]);
        }
        openSettings();
        Preference cache = fragment.findPreference("preference_clear_cache");
        assertTrue(cache.getSummary().toString(), cache.getSummary().toString().endsWith(" 2.00 KiB"));
        click("preference_clear_cache");
        // Clearing runs before the summary is updated, so the test waits for "0.00 KiB" and then
        // checks that the file was deleted.
        waitFor(() -> cache.getSummary().toString().endsWith(" 0.00 KiB"));
        assertFalse(page.exists());
    }

    @Test
    public void resetDatabaseEmptiesTheTables() {
        openSettings();
        MangaDatabase database = new MangaDatabase(activity).open();
        database.insertBookmark("A", "https://bato.to/comic/_/comics/a-r1", "1", null);
        database.setRecentChapter("https://bato.to/reader#1", "A c1", "1");
        database.close();
        // Resetting empties both the bookmarks and the recent chapters, as the checks below show.
        click("preference_reset_database");
        database.open();
        assertTrue(database.getBookmarks().isEmpty());
        android.database.Cursor recent = database.getRecentChapters();
        assertFalse(recent.moveToFirst());
        recent.close();
        database.close();
    }

    @Test
    public void aboutEntriesAndListSummariesShow() {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("setting_reading_direction_pager", "V").putLong("last_check_update", 0).commit();
        openSettings();
        assertEquals("Vertical", fragment.findPreference("setting_reading_direction_pager").getSummary());
        ((android.support.v7.preference.ListPreference) fragment.findPreference("setting_image_quality")).setValue("L");
        assertEquals("Low", fragment.findPreference("setting_image_quality").getSummary());
        assertTrue(fragment.findPreference("setting_check_new_chapter_ondemand").getSummary().toString().startsWith("Last check: "));
        assertEquals("Version 1.0 (FULL)", fragment.findPreference("preference_app_version").getTitle().toString());

        click("setting_changelog");
        String changelog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The changelog dialog starts with the version line and then a bullet list of changes.
        assertTrue(changelog, changelog.startsWith("1.0\n• Latest releases"));

        click("setting_check_new_chapter_ondemand");
        assertEquals(CheckNewChaptersIntentService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        click("setting_website");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        click("setting_contact");
        // The contact action is awaited because it starts its activity later. That activity
        // carries the send-mail intent in EXTRA_INTENT rather than being it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
    }
}

/*
 * Shows the app's settings screen: the activity only hosts one preference fragment, which loads
 * itself from the settings XML and attaches a click handler to each action entry. Slow work runs
 * as AsyncTask subclasses on the thread-pool executor: measuring or clearing the cache, writing or
 * reading a JSON backup, and dumping the device log. Their UI callbacks check that the activity is
 * still present before touching dialogs, summaries or toasts. Folder and restore-file picks come
 * back through onActivityResult, told apart by two request codes. Preference summaries are
 * refreshed by a change listener held between onResume and onPause, plus direct calls where
 * changes happen outside that window. The backup writer and the restore reader share one JSON
 * layout of bookmark and progression objects.
 */
package net.melvono.bplusmangareader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.text.format.DateFormat;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import net.melvono.bplusmangareader.R;
import net.melvono.bplusmangareader.service.CheckNewChaptersIntentService;
import net.melvono.bplusmangareader.widget.directorychooser.DirectoryChooserActivity;

import android.support.v7.app.AlertDialog;
import unnamed.AppUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import unnamed.ChangelogDialog;
import android.support.v4.app.FragmentActivity;
import unnamed.LogUtil;
import unnamed.MangaDatabase;
import android.support.v7.preference.PreferenceManager;

/**
 * Activity hosting the settings fragment, with an up button in the action bar that closes the
 * screen.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Request code for the folder chooser; its result carries the chosen path under
     * "selected_dir".
     */
    private static final int REQUEST_CODE_PICK_DIR = 0;
    /**
     * Request code for the restore picker; its result carries the chosen backup path under
     * "selected_file".
     */
    private static final int REQUEST_CODE_PICK_FILE = 1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the content view with a fresh fragment on every create, so a recreated activity
        // also gets a new fragment in place of any restored one.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();

        // Requires a theme that provides an action bar, since getSupportActionBar returns null
        // without one.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.app_name);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Calls the superclass only below Android N, so from N onward the framework's own view and
        // fragment state is not written into outState.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the up arrow is handled; returning false lets any other item fall through to
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return false;
    }

    /**
     * Preference fragment that also listens for shared-preference changes to keep summaries
     * current; its listener is registered in onResume and removed in onPause.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Both branches accept only a result code of 1 from the picker; any other code,
            // including a cancel, leaves settings unchanged, and data is read without a null check
            // under that code.
            if (requestCode == SettingsActivity.REQUEST_CODE_PICK_DIR && resultCode == 1) {
                String selectedFile = data.getStringExtra("selected_dir");
                // commit writes synchronously, so the new folder is stored before the summary is
                // refreshed on the next line.
                getPreferenceScreen().getSharedPreferences().edit().putString("setting_backup_folder", selectedFile).commit();
                // The summary is refreshed directly because activity results arrive before
                // onResume, while the change listener is still unregistered.
                updatePreferenceSummary("setting_backup_folder");
            } else if (requestCode == SettingsActivity.REQUEST_CODE_PICK_FILE && resultCode == 1) {
                // The restore runs off the main thread; RestoreTask receives the chosen path as
                // its single parameter.
                final String backupToRestore = data.getStringExtra("selected_file");
                (new RestoreTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, backupToRestore);
            }
        }

        @Override
        public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {

            // Every findPreference call below expects its key to exist in this XML, since
            // listeners are set on the result without a null check.
            addPreferencesFromResource(R.xml.settings);

            // update preference summary
            updatePreferenceSummary("setting_image_quality");
            updatePreferenceSummary("setting_reading_direction_pager");
            updatePreferenceSummary("setting_reading_transition");
            updatePreferenceSummary("setting_backup_folder");
            updatePreferenceSummary("setting_cache_limit");
            updatePreferenceSummary("setting_switch_server");

            Preference prefBackupFolder = findPreference("setting_backup_folder");

            prefBackupFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // pick the backup folder
                    Intent intent = new Intent(getActivity(), DirectoryChooserActivity.class);
                    // The chooser opens at the stored folder, or at AppUtils' backup folder when
                    // none is stored yet.
                    intent.putExtra("initial_directory",
                            getPreferenceScreen().getSharedPreferences().getString("setting_backup_folder",
                                    AppUtils.getBackupFolder(getActivity())));
                    // Calling the fragment's startActivityForResult routes the result back to this
                    // fragment's onActivityResult.
                    startActivityForResult(intent, REQUEST_CODE_PICK_DIR);
                    return true;
                }
            });

            // manual data backup
            Preference prefBackupManual = findPreference("setting_backup_manual");
            prefBackupManual.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    (new BackupTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return true;
                }
            });

            // restore from a backup file
            Preference prefRestore = findPreference("setting_restore");
            prefRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // RestoreActivity lets the user pick a backup file; the chosen path comes back
                    // under REQUEST_CODE_PICK_FILE.
                    Intent intent = new Intent(getActivity(), RestoreActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_PICK_FILE);
                    return true;
                }
            });

            // prepare clear cache button
            final Preference prefClearCache = findPreference("preference_clear_cache");
            prefClearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    boolean handled = false;

                    // A new clear task starts only when no cache task exists or the previous one
                    // has finished, so a click while the initial size count is still running is
                    // ignored and reported as unhandled.
                    if (cacheSizeTask == null || cacheSizeTask.getStatus() == AsyncTask.Status.FINISHED) {
                        cacheSizeTask = new CacheSizeTask(prefClearCache);
                        // Passing false makes the task delete cache files while counting, then
                        // recount what remains.
                        cacheSizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
                        handled = true;
                    }

                    return handled;
                }
            });

            // count cache file size in KiB
            cacheSizeTask = new CacheSizeTask(prefClearCache);
            // Passing true only measures the cache, so the summary shows its size when the screen
            // opens; the task is kept in the field so clicks can tell whether it is still running.
            cacheSizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);

            Preference prefResetDatabase = findPreference("preference_reset_database");
            prefResetDatabase.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens, resets and closes the database synchronously on the main thread, with
                    // no confirmation or progress dialog.
                    final MangaDatabase database = new MangaDatabase(getActivity());
                    database.open();
                    database.resetDatabase();
                    database.close();
                    return true;
                }
            });

            final Preference prefLanguages = findPreference("setting_languages");

            prefLanguages.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                // These fields belong to the single listener object, so they outlive each dialog
                // and are reused on every click.
                Set<String> selectedLanguages = new HashSet<>();
                // Working copy of the selection: checkbox taps edit it and the OK button saves it.
                // Because it is final and shared with buttonClickListener, it is cleared and
                // refilled at the start of each click rather than replaced.
                final Set<String> selectedSet = new HashSet<>();

                DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int value) {
                        switch (value) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // OK stores the working set under the preference's key; Cancel
                                // stores nothing, so tapped changes are dropped and the next
                                // opening reloads from preferences.
                                SharedPreferences.Editor editor = getPreferenceScreen().getSharedPreferences().edit();
                                editor.putStringSet(prefLanguages.getKey(), selectedSet);
                                editor.commit();
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                break;
                            }
                        }
                    }
                };

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    FragmentActivity activity = getActivity();

                    // Both buttons share one listener, which switches on the button value it
                    // receives.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(preference.getTitle())
                            .setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener);

                    LayoutInflater inflater = LayoutInflater.from(activity);
                    // Inflated with a null parent because the dialog supplies the container once
                    // setView is called.
                    View dialogView = inflater.inflate(R.layout.listview_multiselect_languages, null);

                    // When the key is absent, the previous value of selectedLanguages serves as
                    // the default, which is an empty set on the first click.
                    selectedLanguages = getPreferenceScreen().getSharedPreferences().getStringSet(preference.getKey(), selectedLanguages);
                    selectedSet.clear();
                    selectedSet.addAll(selectedLanguages); // require a copy of the set
                    final String[] languageCodes = getResources().getStringArray(R.array.manga_languages_filter);
                    // The two arrays are read as parallel: index i of the codes matches index i of
                    // the names, and the loop below assumes the names array is at least as long.
                    String[] languageNames = getResources().getStringArray(R.array.manga_languages_filter_value);

                    final ArrayList<LanguageItem> languages = new ArrayList<>(languageCodes.length);
                    for (int i = 0, len = languageCodes.length; i < len; i++) {
                        LanguageItem item = new LanguageItem(languageCodes[i], languageNames[i]);
                        // Each row starts checked when its code is in the stored set; a stored set
                        // holding one code leaves exactly that row checked.
                        item.checked = selectedLanguages.contains(languageCodes[i]);
                        languages.add(item);
                    }

                    final LanguageAdapter adapter = new LanguageAdapter(SettingsFragment.this.getActivity(), languages);

                    final ListView listView = (ListView) dialogView.findViewById(R.id.listViewMultiSelect);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            // Reads the adapter back from the clicked list rather than the
                            // captured one; here both are the same object.
                            LanguageAdapter adapter = (LanguageAdapter) ((ListView) parent).getAdapter();
                            LanguageItem item = adapter.getItemData(position);
                            // The item's flag and selectedSet are kept in step: toggling on adds
                            // the code, toggling off removes it.
                            item.checked = !item.checked;

                            if (item.checked) {
                                selectedSet.add(item.code);
                            } else {
                                selectedSet.remove(item.code);
                            }

                            // Redraws the rows so each CheckedTextView reflects its toggled flag.
                            adapter.notifyDataSetChanged();
                        }
                    });

                    builder.setView(dialogView);
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // Returning false leaves the click unconsumed after the dialog has been shown.
                    return false;
                }

                // One row of the language list: display name, language code and current check
                // state, which starts unchecked.
                class LanguageItem {

                    String name;
                    String code;
                    boolean checked;

                    public LanguageItem(String code, String name) {
                        this.code = code;
                        this.name = name;
                        this.checked = false;
                    }
                }

                // List adapter drawing each language with its name, check mark and, where a
                // matching drawable exists, a flag.
                class LanguageAdapter extends BaseAdapter {

                    /**
                     * Holds the row's two child views in the row's tag so recycled rows skip
                     * findViewById.
                     */
                    private class ViewHolder {
                        ImageView flagImage;
                        CheckedTextView checkedText;
                    }

                    Activity activity;
                    ArrayList<LanguageItem> items;

                    public LanguageAdapter(Activity activity, ArrayList<LanguageItem> fileItems) {
                        this.activity = activity;
                        this.items = fileItems;
                    }

                    @Override
                    public int getCount() {
                        // A null list is treated as empty, so the list shows no rows.
                        return items == null ? 0 : items.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return items == null ? null : items.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        // Uses the item's hash code as row id; LanguageItem does not override
                        // hashCode, so this is the object's identity hash, and -1 when the list is
                        // null.
                        return items == null ? -1 : items.get(position).hashCode();
                    }

                    public LanguageItem getItemData(int position) {
                        return items == null ? null : items.get(position);
                    }

                    @Override
                    public View getView(int position, View view, ViewGroup viewgroup) {
                        LayoutInflater inflater = activity.getLayoutInflater();

                        ViewHolder holder;
                        // A null view means no recycled row, so one is inflated and its holder
                        // attached; otherwise the holder stored on the recycled row is reused.
                        if (view == null) {
                            view = inflater.inflate(R.layout.listview_multiselect_languages_row, viewgroup, false);

                            holder = new ViewHolder();
                            holder.flagImage = (ImageView) view.findViewById(R.id.imageViewLanguage);
                            holder.checkedText = (CheckedTextView) view.findViewById(R.id.checkTextViewLanguage);

                            view.setTag(holder);
                        } else {
                            holder = (ViewHolder) view.getTag();
                        }

                        // Every bound field is set on each call, since a recycled row still shows
                        // the previous item's text, check and flag.
                        final LanguageItem item = items.get(position);

                        holder.checkedText.setText(item.name);
                        holder.checkedText.setChecked(item.checked);

                        final int resFlag;
                        if (item.code != null) {
                            // The flag is looked up by name at runtime: a code of "FR" looks for a
                            // drawable named flag_fr, and getIdentifier returns 0 when no such
                            // drawable exists.
                            resFlag = activity.getResources().getIdentifier("flag_" + item.code.toLowerCase(),
                                    "drawable", activity.getPackageName());
                        } else {
                            resFlag = 0;
                        }

                        if (resFlag != 0) {
                            holder.flagImage.setVisibility(View.VISIBLE);
                            holder.flagImage.setImageResource(resFlag);
                        } else {
                            // INVISIBLE rather than GONE keeps the flag's space, so names stay
                            // aligned whether or not a row has a flag.
                            holder.flagImage.setVisibility(View.INVISIBLE);
                        }

                        return view;
                    }
                }
            });

            Preference prefCheckNewChapter = findPreference("setting_check_new_chapter_ondemand");

            prefCheckNewChapter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Starts the checking service only while the fragment is attached, since
                    // getActivity is null otherwise.
                    if (getActivity() != null) {
                        Intent intent = new Intent(getActivity(), CheckNewChaptersIntentService.class);
                        getActivity().startService(intent);
                    }

                    return true;
                }
            });

            // A negative value, including the default -1 when no time is stored, keeps the summary
            // from the XML.
            long lastCheckMillis = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("last_check_update", -1);
            if (lastCheckMillis >= 0) {
                Date lastCheckDate = new Date(lastCheckMillis);
                // Date and time use the device's own date and time formats, joined by a space and
                // passed as the summary string's argument.
                String lastCheckDateDisplayed = DateFormat.getDateFormat(getActivity()).format(lastCheckDate) + " "
                        + DateFormat.getTimeFormat(getActivity()).format(lastCheckDate);
                prefCheckNewChapter.setSummary(getResources().getString(R.string.setting_check_new_chapter_ondemand_summary, lastCheckDateDisplayed));
            }

            Preference prefVersion = findPreference("preference_app_version");
            try {
                // The version name comes from the installed package info and is appended to the
                // about label with a " (FULL)" suffix.
                String version = getPreferenceScreen().getContext().getPackageManager().getPackageInfo(getPreferenceScreen().getContext().getPackageName(), 0).versionName;
                prefVersion.setTitle(getText(R.string.preference_label_about_app) + version
                        + " (FULL)");
            } catch (PackageManager.NameNotFoundException e) {
                // If the package cannot be found, the title keeps its XML value.
                e.printStackTrace();
            }

            final Preference prefChangelog = findPreference("setting_changelog");

            prefChangelog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Builds the changelog dialog from the changelog XML resource and shows it on
                    // each click.
                    ChangelogDialog dialog = new ChangelogDialog(getActivity(), R.xml.changelog);
                    dialog.show(true);
                    return true;
                }
            });

            final Preference prefContact = findPreference("setting_contact");

            prefContact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Prepares a device log in the background, then hands it to an email app; if
                    // no log could be made, the email is sent without an attachment.
                    new AsyncTask<Void, Void, Boolean>() {

                        private Activity activity;
                        private ProgressDialog progressDialog;
                        private String logPath;

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();

                            // The activity is captured here so onPostExecute sends through the one
                            // present when the task started.
                            activity = getActivity();

                            // The progress dialog is created only when the activity is still
                            // usable; otherwise progressDialog stays null, which onPostExecute
                            // checks.
                            if (activity != null && !activity.isFinishing()) {
                                progressDialog = new ProgressDialog(activity);
                                progressDialog.setCancelable(false);
                                progressDialog.setMessage(activity.getString(R.string.label_prepare_log));
                                progressDialog.show();
                            }
                        }

                        @Override
                        protected void onPostExecute(Boolean isLogPrepared) {
                            super.onPostExecute(isLogPrepared);

                            // Dismissal checks the current activity, while the send step below
                            // uses the one captured in onPreExecute.
                            if (getActivity() != null && !getActivity().isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            if (activity != null && !activity.isFinishing()) {

                                // isLogPrepared is true only when the log command was started and
                                // waited for without an exception.
                                if (isLogPrepared) {
                                    String version = "";
                                    try {
                                        PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                                        // version stays empty if the package lookup fails, leaving
                                        // the subject with just the app name and a trailing space.
                                        version = pInfo.versionName;
                                    } catch (PackageManager.NameNotFoundException e) {
                                    }

                                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                    intent.setType("message/rfc822");
                                    intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + version);
                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});

                                    ArrayList<Uri> uris = new ArrayList<>();
                                    File file = new File(logPath);
                                    // Makes the log file readable by all users, not only its
                                    // owner, so the receiving app can open it by its file URI.
                                    file.setReadable(true, false);
                                    uris.add(Uri.fromFile(file));

                                    // ACTION_SEND_MULTIPLE expects its attachments as an ArrayList
                                    // of Uris under EXTRA_STREAM, even for a single file.
                                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                                    // Wrapping in a chooser lets the user pick the mail app on
                                    // every send.
                                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
                                } else {
                                    // Fallback without attachment, used when the log could not be
                                    // written.
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("message/rfc822");
                                    intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
                                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
                                }
                            }
                        }

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            Boolean result = false;

                            try {
                                // The log goes to the root of external storage as logcat.txt;
                                // logPath is kept in a field so onPostExecute can attach it.
                                File dir = Environment.getExternalStorageDirectory();
                                File logFile = new File(dir, "logcat.txt");
                                logPath = logFile.getAbsolutePath();

                                // clears logcat.txt file if it exists
                                if (logFile.exists()) {
                                    logFile.delete();
                                }

                                // logcat with -d dumps the current log and exits, and -f writes it
                                // to the given file rather than to standard output.
                                java.lang.Process process = Runtime.getRuntime().exec("logcat -d -f " + logPath);
                                // Waiting for the process ensures the file is complete before
                                // onPostExecute attaches it; destroy then releases the process.
                                process.waitFor();
                                process.destroy();

                                // Set only after the process has been waited for; an I/O error or
                                // an interruption leaves result false.
                                result = true;
                            } catch (IOException | InterruptedException e) {
                            }

                            return result;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    return true;
                }
            });

            final Preference prefWebsite = findPreference("setting_website");

            prefWebsite.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-website.example/"));
                    startActivity(intent);
                    return true;
                }
            });

            final Preference prefBugTracker = findPreference("setting_bugtracker");

            prefBugTracker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://bitbucket.org/example-dev/example-app/issues"));
                    startActivity(intent);
                    return true;
                }
            });
        }

        @Override
        public void onPause() {
            super.onPause();
            // Unregistering here pairs with onResume, so summary updates do not arrive while the
            // fragment is paused.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered on every resume so changes made on this screen refresh their summaries at
            // once.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Any changed key is passed on; updatePreferenceSummary does nothing for keys that are
            // neither list preferences nor the backup folder.
            updatePreferenceSummary(key);
        }

        private void updatePreferenceSummary(final String key) {
            final Preference pref = findPreference(key);
            if (pref instanceof ListPreference) {
                // A list preference shows the label of its selected entry rather than the stored
                // value.
                pref.setSummary(((ListPreference) pref).getEntry());
            }

            if ("setting_backup_folder".equals(key)) {
                // The backup folder's summary is taken from AppUtils.getBackupFolder rather than
                // read from the preference directly.
                pref.setSummary(AppUtils.getBackupFolder(getActivity()));
            }
        }

        /**
         * Last started cache task, kept so a click can tell whether one is still running; null
         * until onCreatePreferences starts the first one.
         */
        private CacheSizeTask cacheSizeTask = null;

        /**
         * Measures, and optionally clears, the app cache directory; its single Boolean parameter
         * is the keep flag, and it returns a byte count.
         */
        class CacheSizeTask extends AsyncTask<Boolean, Long, Long> {

            private final Preference preference;

            public CacheSizeTask(Preference preference) {
                this.preference = preference;
            }

            /**
             * Sums file sizes recursively under directory; when keep is false, each file is
             * deleted after its length is added, and each subdirectory is deleted after its own
             * contents.
             */
            private long sizeOf(File directory, boolean keep) {
                long size = 0;

                File[] flist = directory.listFiles();
                // listFiles returns null for a non-directory or on an I/O error, which counts as
                // zero bytes.
                if (flist != null) {
                    for (File file : flist) {
                        if (file.isFile()) {
                            size += file.length();
                            if (!keep) {
                                file.delete();
                            }
                        }
                    }

                    // Subdirectories are handled after all files, and each is deleted only after
                    // the recursive call has emptied it, since File.delete does not remove a
                    // non-empty directory.
                    for (File file : flist) {
                        if (file.isDirectory()) {
                            size += sizeOf(file, keep);
                            if (!keep) {
                                file.delete();
                            }
                        }
                    }
                }

                return size;
            }

            @Override
            protected void onPostExecute(Long cacheSize) {
                // The summary is set only while the activity is present, so a result arriving
                // after the screen has closed is dropped.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
                    // Bytes are shown as KiB with two decimals and grouping: 1,536,000 bytes gives
                    // 1500.0, formatted as 1,500.00 KiB in a comma-grouping locale.
                    preference.setSummary(getActivity().getText(R.string.preference_clear_cache_summary) + " "
                            + decimalFormat.format((cacheSize) / 1024.0) + " KiB");
                }
                super.onPostExecute(cacheSize);
            }

            @Override
            protected Long doInBackground(Boolean... params) {
                long cacheSize = 0;
                // getActivity is called on the background thread, so the fragment must still be
                // attached when the task runs.
                File file = getActivity().getCacheDir();
                // With keep true this is just the size; with keep false it is the size before
                // clearing.
                cacheSize = sizeOf(file, params[0]);

                if (!params[0]) {
                    // After clearing, a second pass with keep true measures whatever could not be
                    // deleted, so the summary shows the remaining size, e.g. 0.00 KiB when
                    // everything was removed.
                    cacheSize = sizeOf(file, true);
                }

                return cacheSize;
            }
        }

        /**
         * Writes bookmarks and chapter progressions from the database to a timestamped JSON file
         * in the backup folder.
         */
        class BackupTask extends AsyncTask<Void, Void, Integer> {

            /**
             * FAILURE means the folder could not be found or created, ERROR means writing failed;
             * onPostExecute treats both non-success codes alike.
             */
            private final Integer FAILURE = -1;
            private final Integer ERROR = -2;
            private final Integer SUCCESS = 0;
            private ProgressDialog progressDialog;
            private String backupFolder;
            private String backupFileName;

            private BackupTask() {
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = new ProgressDialog(SettingsFragment.this.getActivity());
                progressDialog.setTitle(R.string.message_title_backup);
                progressDialog.setMessage(SettingsFragment.this.getActivity().getString(R.string.message_backup));
                progressDialog.setIcon(R.drawable.ic_app_launcher);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();

                // Folder and file name are fixed on the main thread before doInBackground starts;
                // the name holds the time to the second, as backup_ followed by 14 digits and
                // .json.
                this.backupFolder = AppUtils.getBackupFolder(getActivity());
                this.backupFileName = "backup_" + (new SimpleDateFormat("yyyyMMddHHmmss")).format(Calendar.getInstance().getTime()) + ".json";
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

                // The dialog is dismissed only while the activity is still usable, so a finished
                // window is never touched.
                if (SettingsFragment.this.getActivity() != null && !SettingsFragment.this.getActivity().isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (SettingsFragment.this.getActivity() != null && !SettingsFragment.this.getActivity().isFinishing()) {
                    // equals compares the boxed codes by value, not by identity.
                    AppUtils.showToast(SettingsFragment.this.getActivity(), result.equals(SUCCESS) ? R.string.toast_backup_success : R.string.toast_backup_failed);
                }
            }

            @Override
            protected Integer doInBackground(Void... params) {
                Integer result = FAILURE;
                File backupDirectory = new File(backupFolder);
                // An existing folder skips mkdirs; if the folder neither exists nor can be
                // created, result stays FAILURE and no file is written.
                if (backupDirectory.exists() || backupDirectory.mkdirs()) {
                    File backupFile = new File(backupDirectory, backupFileName);

                    FileOutputStream fileOutputStream = null;
                    JsonWriter writer = null;
                    try {
                        fileOutputStream = new FileOutputStream(backupFile);
                        // The writer encodes UTF-8 explicitly, matching the UTF-8 reader in
                        // RestoreTask.
                        writer = new JsonWriter(new OutputStreamWriter(fileOutputStream, "UTF-8"));
                        // A one-space indent keeps the file readable; the restore reader ignores
                        // the whitespace.
                        writer.setIndent(" ");
                        writer.beginObject();

                        MangaDatabase database = new MangaDatabase(SettingsFragment.this.getActivity());
                        try {
                            try {
                                database.open();
                            } catch (Exception e) {
                                // a database that failed to open is not closed
                                database = null;
                                throw e;
                            }

                            // bookmarks part
                            ArrayList<String[]> bookmarks = database.getBookmarks();
                            // A null list leaves the "bookmarks" key out entirely, and a restore
                            // from that file then adds no bookmarks.
                            if (bookmarks != null) {
                                writer.name("bookmarks");
                                writer.beginArray();
                                for (String[] bookmark : bookmarks) {
                                    writer.beginObject();
                                    // Positions 0 to 3 of each row are written under keys that
                                    // RestoreTask reads back by the same names.
                                    writer.name("serie").value(bookmark[0]);
                                    writer.name("url").value(bookmark[1]);
                                    writer.name("batoto_id").value(bookmark[2]);
                                    writer.name("url_last_chapter").value(bookmark[3]);
                                    writer.endObject();
                                }
                                writer.endArray();
                            }

                            // progression part
                            ArrayList<Integer[]> chapterProgression = database.getChapterProgressions();
                            if (chapterProgression != null) {
                                writer.name("progressions");
                                writer.beginArray();
                                for (Integer[] chapterStat : chapterProgression) {
                                    writer.beginObject();
                                    // Each progression row holds four integers, written in this
                                    // order under keys that RestoreTask matches by name.
                                    writer.name("url_chapter_hash").value(chapterStat[0]);
                                    writer.name("last_page").value(chapterStat[1]);
                                    writer.name("page_count").value(chapterStat[2]);
                                    writer.name("marked_as_read").value(chapterStat[3]);
                                    writer.endObject();
                                }
                                writer.endArray();
                            }
                        } catch (Exception e) {
                            // A database error is logged and thrown on, so the outer try reports
                            // ERROR.
                            LogUtil.e("B+ Manga Reader", e.getMessage(), e);
                            throw e;
                        } finally {
                            if (database != null) {
                                database.close();
                            }
                        }

                        // Closes the root object; closing the writer then flushes and closes the
                        // stream below it, and only after that is the result SUCCESS.
                        writer.endObject();
                        writer.close();
                        result = SUCCESS;
                    } catch (Exception e) {
                        // Any exception, including the rethrown database error, reports ERROR and
                        // may leave a partial file behind.
                        result = ERROR;
                    } finally {
                        // Closing the writer also closes the stream below it, so the stream is
                        // closed directly only when the writer was never built.
                        if (writer != null) {
                            try {
                                writer.close();
                            } catch (IOException ignored) {
                            }
                        } else if (fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }

                return result;
            }
        }

        /**
         * Replaces the database's bookmarks and progressions with those read from a backup file,
         * inside one database transaction.
         */
        class RestoreTask extends AsyncTask<String, Void, Integer> {

            private final Integer FAILURE = -1;
            private final Integer SUCCESS = 0;
            private ProgressDialog progressDialog;

            private RestoreTask() {
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Same non-cancelable, indeterminate progress dialog as BackupTask, dismissed in
                // onPostExecute.
                progressDialog = new ProgressDialog(SettingsFragment.this.getActivity());
                progressDialog.setTitle(R.string.message_title_restore);
                progressDialog.setMessage(SettingsFragment.this.getActivity().getString(R.string.message_restore));
                progressDialog.setIcon(R.drawable.ic_app_launcher);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

                if (SettingsFragment.this.getActivity() != null && !SettingsFragment.this.getActivity().isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (SettingsFragment.this.getActivity() != null && !SettingsFragment.this.getActivity().isFinishing()) {
                    AppUtils.showToast(SettingsFragment.this.getActivity(), result.equals(SUCCESS) ? R.string.toast_restore_success : R.string.toast_restore_failed);
                }
            }

            @Override
            protected Integer doInBackground(String... backupFiles) {
                // Starts as SUCCESS and becomes FAILURE on any exception.
                Integer result = SUCCESS;
                // The path is the single parameter passed in by onActivityResult.
                File backupFile = new File(backupFiles[0]);

                FileInputStream inputStream = null;
                JsonReader reader = null;
                MangaDatabase database = null;
                try {
                    inputStream = new FileInputStream(backupFile);
                    reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

                    database = new MangaDatabase(SettingsFragment.this.getActivity());
                    try {
                        database.open();
                    } catch (Exception e) {
                        // a database that failed to open is not closed
                        database = null;
                        throw e;
                    }
                    try {
                        database.beginTransaction();
                    } catch (Exception e) {
                        // a transaction that never began is not ended
                        database.close();
                        database = null;
                        throw e;
                    }
                    // Tables are emptied inside the transaction before any record is read, so the
                    // restored data replaces rather than merges with what was there.
                    database.resetTables();

                    reader.beginObject();
                    // Top-level keys are matched by name, so their order in the file does not
                    // matter.
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        if ("bookmarks".equals(name)) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                reader.beginObject();

                                String serie = null;
                                String urlManga = null;
                                String batotoId = null;
                                String urlLastChapter = null;

                                while (reader.hasNext()) {
                                    String nodeName = reader.nextName();
                                    String nodeValue = null;

                                    // Non-string values are skipped so the reader stays in step;
                                    // their field is then left null.
                                    if (reader.peek() == JsonToken.STRING) {
                                        nodeValue = reader.nextString();
                                    } else {
                                        reader.skipValue();
                                    }

                                    if ("serie".equals(nodeName)) {
                                        serie = nodeValue;
                                    } else if ("url".equals(nodeName)) {
                                        urlManga = nodeValue;
                                    } else if ("batoto_id".equals(nodeName)) {
                                        batotoId = nodeValue;
                                    } else if ("url_last_chapter".equals(nodeName)) {
                                        urlLastChapter = nodeValue;
                                    }
                                }

                                // A bookmark needs at least a series and a URL; the other two
                                // fields may be null.
                                if (serie != null && urlManga != null) {
                                    database.insertBookmark(serie, urlManga, batotoId, urlLastChapter);
                                }

                                reader.endObject();
                            }
                            reader.endArray();
                        } else if ("progressions".equals(name)) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                Integer hashUrlChapter = null;
                                Integer lastPageRead = null;
                                Integer pageCount = null;
                                // markedAsRead defaults to 0 when its key is absent, while last
                                // page and page count stay null.
                                Integer markedAsRead = 0;
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String nodeName = reader.nextName();
                                    if ("url_chapter_hash".equals(nodeName)) {
                                        hashUrlChapter = reader.nextInt();
                                    } else if ("last_page".equals(nodeName)) {
                                        lastPageRead = reader.nextInt();
                                    } else if ("page_count".equals(nodeName)) {
                                        pageCount = reader.nextInt();
                                    } else if ("marked_as_read".equals(nodeName)) {
                                        markedAsRead = reader.nextInt();
                                    }
                                }
                                // A progression without a chapter hash is dropped.
                                if (hashUrlChapter != null) {
                                    database.setChapterProgressionKey(hashUrlChapter, lastPageRead, pageCount, markedAsRead);
                                }
                                reader.endObject();
                            }
                            reader.endArray();
                        }
                    }

                    // Reached only after the whole file has parsed; any exception skips it, so
                    // endTransaction in finally closes the transaction without marking it
                    // successful.
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    result = FAILURE;
                } finally {
                    // Same closing rule as in BackupTask: once built, the reader owns the stream.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ignored) {
                        }
                    } else if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {
                        }
                    }

                    // database is null when open or beginTransaction failed, so this block runs
                    // only after a transaction was begun; vacuum follows on both success and
                    // failure.
                    if (database != null) {
                        database.endTransaction();
                        database.vacuum();
                        database.close();
                    }
                }

                return result;
            }
        }
    }
}

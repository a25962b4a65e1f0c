/*
 * Lists the folder once, when the activity is created. One sorted array backs both the adapter and
 * the tap handler, so a tapped position indexes the file directly.
 */
package net.melvono.bplusmangareader.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;

import unnamed.AppUtils;

/**
 * Lists the backup files (backup_*.json) of the backup folder, newest first, and answers result
 * code 1 with the chosen file's path in "selected_file".
 */
public class RestoreActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final File folder = new File(AppUtils.getBackupFolder(this));
        String[] names = folder.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("backup_") && name.endsWith(".json");
            }
        });
        // File.list returns null when the folder is missing or cannot be read. An empty array then
        // shows an empty list instead of failing.
        final String[] files = names == null ? new String[0] : names;
        // Sorts in reverse string order, so backup_b.json is listed before backup_a.json.
        Arrays.sort(files, Collections.reverseOrder());

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, files));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Builds the absolute path from the folder and the name, because the list holds
                // bare file names.
                setResult(1, new Intent().putExtra("selected_file", new File(folder, files[position]).getAbsolutePath()));
                finish();
            }
        });
        setContentView(listView);
    }
}

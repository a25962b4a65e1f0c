/*
 * Builds its layout in code: a path label, a list of folders and a Choose button. open() is the
 * only place that moves between folders, refilling the shared entries list that backs the adapter.
 * Row 0 is always the up entry, and the remaining rows are subfolder names.
 */
package net.melvono.bplusmangareader.widget.directorychooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.melvono.bplusmangareader.R;

/**
 * Walks the folders from "initial_directory" (up through "..", down by a tap) and answers result
 * code 1 with the folder shown, in "selected_dir", when Choose is pressed.
 */
public class DirectoryChooserActivity extends Activity {

    /**
     * The folder being shown. Choose returns this folder, not the last tapped row.
     */
    private File current;
    private TextView pathText;
    private ArrayAdapter<String> adapter;
    private final List<String> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String initial = getIntent().getStringExtra("initial_directory");
        // Falls back to external storage when the caller gives no start folder.
        current = initial != null ? new File(initial) : Environment.getExternalStorageDirectory();
        // Climbs from a path that is not a folder, such as a file or a missing path, to its
        // nearest existing parent folder. The loop stops at the root even if that is not a folder.
        while (!current.isDirectory() && current.getParentFile() != null) {
            current = current.getParentFile();
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathText = new TextView(this);
        layout.addView(pathText);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 goes up a level. getParentFile is null at the root, so tapping up there
                // does nothing.
                File next = position == 0 ? current.getParentFile() : new File(current, entries.get(position));
                if (next != null) {
                    open(next);
                }
            }
        });
        // A height of 0 with weight 1 makes the list fill the space between the label and the
        // button.
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button choose = new Button(this);
        choose.setText(R.string.label_choose_folder);
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(1, new Intent().putExtra("selected_dir", current.getAbsolutePath()));
                finish();
            }
        });
        layout.addView(choose);
        setContentView(layout);
        // Runs last because open uses pathText and the adapter, which must exist by then.
        open(current);
    }

    private void open(File folder) {
        current = folder;
        pathText.setText(folder.getAbsolutePath());
        entries.clear();
        entries.add(getString(R.string.label_folder_up));
        // listFiles returns null for a folder that cannot be read, which leaves only the up entry.
        File[] folders = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        List<String> names = new ArrayList<>();
        if (folders != null) {
            for (File file : folders) {
                names.add(file.getName());
            }
        }
        // Natural string order is case-sensitive, so "Zeta" is listed before "alpha".
        Collections.sort(names);
        entries.addAll(names);
        adapter.notifyDataSetChanged();
    }
}

package net.melvono.bplusmangareader.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * An {@link IntentService} that deletes the least recently modified cache files
 * until the cache fits the configured size limit.
 */
public class ClearCacheService extends IntentService {

    public ClearCacheService() {
        super(ClearCacheService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	// Sizes and deletions cover every file under the app cache directory, including
    	// subdirectories.
    	File cacheDir = getCacheDir();
    	
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The limit is a decimal string in bytes; "0" means no limit. A non-numeric value makes
        // parseLong throw.
        String maxSize = prefs.getString("setting_cache_limit", "0");

        //Verify if the cache has max size limit
        if (null != cacheDir && !"0".equals(maxSize)) {
        	
        	ArrayList<File> files = new ArrayList<File>(100);
        	
        	long cacheSize = collectFiles(cacheDir, files);
        	
        	long max = Long.parseLong(maxSize);
        	
        	//Verify if cache directory size is greater than max size
        	if (cacheSize > max) {
        		
        		//Sort file from less recently modified files to new modified
        		Collections.sort(files, new Comparator<File>() {
				
        			@Override
					public int compare(File v1, File v2) {
						// Oldest first, so the least recently modified files are deleted first.
						return Long.compare(v1.lastModified(), v2.lastModified());
					}
        			
        		});
        		
        		Iterator<File> it = files.iterator();
        		
        		//Loop through files deleting them until folder size gets below max size
        		while (it.hasNext() && cacheSize > max) {
        			File file = it.next();
        			long fileSize = file.length();
        			// A file that fails to delete leaves cacheSize unchanged, and the loop moves
        			// on to the next file.
        			if (file.delete()) {
        				cacheSize -= fileSize;
        			}
        		}
        	}
        }
    }
    
    /**
     * Adds every regular file under dir to results and returns their total length in bytes. Files
     * come before subdirectory contents.
     */
    private long collectFiles(File dir, ArrayList<File> results) {
    	File files[] = dir.listFiles();
    	long size = 0;
    	if (results != null) {
    		
    		// listFiles returns null when dir cannot be listed, which would throw here.
    		for (File f : files) {
    			if (f.isFile()) {
    				results.add(f);
    				size += f.length();
    			}
    		}
    		
    		//second pass: recurse into subdirectories
    		for (File f : files) {
    			if (f.isDirectory()) {
    				size += collectFiles(f, results);
    			}
    		}
    	}
    	return size;
    }

}

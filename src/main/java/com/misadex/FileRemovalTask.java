package com.misadex;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether none of them is left. A file that is
 * already gone counts as deleted. Create and execute it on the main thread.
 */
public class FileRemovalTask extends AsyncTask<String, Void, Boolean> {
    
    private final RemovalCallback callback;
    
    public FileRemovalTask(RemovalCallback callback) {
        this.callback = callback;
    }
    
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            if (path == null || path.length() == 0) continue;
            final File file = new File(path);
            file.delete();
            deleted &= !file.exists();
        }
        return deleted;
    }
    
    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) callback.onComplete(deleted);
    }
    
    public interface RemovalCallback {
        void onComplete(boolean wasDeleted);
    }
}

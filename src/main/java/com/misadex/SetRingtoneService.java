/*
 * Sets a track as a system sound on the IntentService worker thread, one intent at a time. The
 * extras give the item, its asset folder and the RingtoneManager type; getDirectory picks the
 * public folder, open and copy write the file there, and register adds the MediaStore row and sets
 * it as the default. Any IOException or RuntimeException, or a failed insert, leaves the result
 * false, and the written file is then deleted before the result is broadcast. A null intent
 * returns without any broadcast.
 */
package com.misadex;

import android.Manifest;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: the audio is copied to the
 * public folder of that sound type, registered in the MediaStore and set with RingtoneManager.
 * The result is a local broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.misadex.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.misadex.SetRingtoneService.AUDIO_FOLDER");
        // -1 marks a missing type; getDirectory maps it to null, so nothing is written and ERROR
        // is sent.
        int type = intent.getIntExtra("com.misadex.SetRingtoneService.RINGTONE_TYPE", -1);
        // Declared outside the try so the cleanup below can delete a file left by a failed copy or
        // insert.
        File file = null;
        boolean set = false;
        try {
            // The screen checked all of this before; here it only guards.
            String directory = getDirectory(type);
            // From API 23, setting the default sound needs the app's write-settings grant, so
            // canWrite is part of the check.
            if (item != null && !item.type.isLiveStream() && directory != null
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED
                    && (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this))) {
                File folderFile = Environment.getExternalStoragePublicDirectory(directory);
                // Its result is ignored; if the folder cannot be made, FileOutputStream throws and
                // the catch below handles it.
                folderFile.mkdirs();
                file = new File(folderFile, getFileName(item));
                copy(open(item, folder), file);
                set = register(item, file, type);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the sound", e);
        }
        // Removes a partial or unregistered copy from the public folder.
        if (!set && file != null) {
            file.delete();
        }
        Intent broadcast = new Intent(set ? "com.misadex.SetRingtoneService.RINGTONE_SET"
                : "com.misadex.SetRingtoneService.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Maps the three RingtoneManager types to their public folders; any other value gives null.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /** An asset's url is relative to the playlist folder; any other item is fetched over HTTP. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "shows" and url "ep1.mp3" the asset path is "shows/ep1.mp3"; a null or
            // empty folder uses the url alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        return FileDownloadHelper.open(item.url, null).getInputStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        // The outer finally closes the input even when the FileOutputStream constructor throws;
        // the output is closed first.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // read may return fewer bytes than the buffer holds, so only n bytes are written
                // each pass.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The title, else the last part of the url, with every character outside [A-Za-z0-9 ._-]
     * replaced by '_', cut to 64 characters; the extension comes from the url, else ".mp3".
     */
    private static String getFileName(AudioItem item) {
        // Example: title "My Song!" with last segment "ep1.ogg" gives dot 3, extension ".ogg" and
        // name "My Song_", so "My Song_.ogg".
        String segment = Uri.parse(item.url).getLastPathSegment();
        segment = segment != null ? segment : "";
        int dot = segment.lastIndexOf('.');
        // dot > 0, so a segment like ".hidden" counts as having no extension and gets ".mp3"; the
        // extension itself is neither cleaned nor cut.
        String extension = dot > 0 ? segment.substring(dot) : ".mp3";
        String name = item.title != null && item.title.length() > 0 ? item.title
                : (dot > 0 ? segment.substring(0, dot) : segment);
        name = name.replaceAll("[^A-Za-z0-9 ._-]", "_");
        // The 64-character cut applies before the extension is added, so the full name can be
        // longer.
        return (name.length() > 64 ? name.substring(0, 64) : name) + extension;
    }

    /** Replaces any MediaStore row of the same file and makes the new row the default sound. */
    private boolean register(AudioItem item, File file, int type) {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        // A null MIME type, for an unknown extension, falls back to audio/mpeg below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting any row with the same DATA path keeps repeated runs for one track from adding
        // duplicate rows.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title
                : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Only the flag that matches the type is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(contentUri, values);
        // A null insert makes the caller delete the file and send ERROR.
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}

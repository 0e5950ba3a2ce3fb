/*
 * Runs on IntentService's worker thread, one intent at a time. It reads the track, its asset
 * folder and the RingtoneManager type from the extras, and picks the matching public directory and
 * label. It then refuses unusable input, copies the bytes into that directory, registers the file
 * in the media store and sets it as the system default for the type. Success is reported by a
 * RINGTONE_SET broadcast and each failure by an ERROR broadcast carrying a message, both limited
 * to this app's package.
 */
package com.albelia.ringtonesminionoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms directory, adds it to the
 * media store and makes it the default sound of the given RingtoneManager type.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.albelia.ringtonesminionoffline.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.albelia.ringtonesminionoffline.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.albelia.ringtonesminionoffline.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.albelia.ringtonesminionoffline.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.albelia.ringtonesminionoffline.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.albelia.ringtonesminionoffline.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to TYPE_RINGTONE, and any value other than notification or alarm
        // takes the ringtone label and directory.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName;
        String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            typeName = getString(R.string.notification_sound);
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            typeName = getString(R.string.alarm_sound);
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            typeName = getString(R.string.ringtone);
            directory = Environment.DIRECTORY_RINGTONES;
        }

        if (item == null || item.uri == null) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // This is checked before storage or copying, so a live-stream item never creates a file.
        if (item.type.isLiveStream()) {
            sendError(getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendError(getString(R.string.unable_to_set_no_external_storage, typeName));
            return;
        }

        String uriPath = Uri.parse(item.uri).getPath();
        String fileName = new File(uriPath != null ? uriPath : item.uri).getName();
        if (fileName.length() == 0) {
            fileName = "ringtone";
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The mkdirs result is not checked; if the directory cannot be made, opening the output
        // stream throws IOException and the catch below reports it.
        dir.mkdirs();
        // A file of the same name already in that directory is overwritten.
        File file = new File(dir, fileName);
        try {
            InputStream in;
            // Asset items are opened relative to the folder extra, so folder "tones" and uri
            // "bell.ogg" open asset "tones/bell.ogg"; other items are read from their URL.
            if (item.isAsset()) {
                in = getAssets().open((folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri);
            } else {
                in = new URL(item.uri).openStream();
            }
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Both streams are closed even when the copy throws; the exception then reaches
                // the catch below and becomes an error broadcast.
                in.close();
                out.close();
            }
        } catch (IOException e) {
            sendError(e.toString());
            return;
        }

        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A row left by an earlier copy to the same path is replaced.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
        // The MIME type is guessed only from the file name's extension and may be null when the
        // extension is not recognised.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Only the flag matching the chosen type is true, so the media store classes the file as
        // that one kind of sound.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(contentUri, values);
        // Without an inserted row there is no content uri to make the default, so processing stops
        // with an error.
        if (uri == null) {
            sendError("Unable to add " + path + " to the media store");
            return;
        }
        // This writes the system setting for the type and needs the WRITE_SETTINGS permission.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}

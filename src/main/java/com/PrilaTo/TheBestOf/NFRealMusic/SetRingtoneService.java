/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * folder and sound type from the extras. copyTrack then writes the file, register adds it to the
 * media store and RingtoneManager makes that entry the default. Each step depends on the one
 * before, and the first IOException or RuntimeException ends the run with an ERROR broadcast
 * carrying the message; broadcast sends both replies locally with the default category.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (asset, file or URL) to the shared Ringtones, Notifications or Alarms folder,
 * registers it with the media store and makes it the default sound of the given RingtoneManager
 * type (1 ringtone, 2 notification, 4 alarm). Reports RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.PrilaTo.TheBestOf.NFRealMusic.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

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
        // Without the extra the type defaults to TYPE_RINGTONE (1).
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            // A missing item or uri, or a live stream, is refused through the same error path as a
            // failed copy.
            if (item == null || item.uri == null || item.type.isLiveStream()) {
                throw new IOException(getString(R.string.ringtone_error_no_item));
            }
            File file = copyTrack(item, folder, type);
            Uri uri = register(item, file, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_RINGTONE_TYPE, type));
        } catch (IOException | RuntimeException e) {
            broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_RINGTONE_TYPE, type)
                    .putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
        }
    }

    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // Alarm (4) maps to Alarms, notification (2) to Notifications, and every other type,
        // ringtone included, to Ringtones.
        String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // mkdirs runs only when the folder is missing, and a false result then means the folder
        // could not be created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException(getString(R.string.unable_to_create_folder, dir.getPath()));
        }
        // The file keeps the last segment of the track's uri, for example songs/intro.mp3 becomes
        // intro.mp3; "track" is used when the uri has no segment. A file of the same name already
        // in the folder is overwritten.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name != null ? name : "track");
        // Assets are opened under folder, web links by reading the URL, and anything else as a
        // local file path; try-with-resources closes both streams even when the copy fails.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                : item.isWebLink() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
             OutputStream out = new FileOutputStream(file)) {
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private Uri register(AudioItem item, File file, int type) throws IOException {
        String path = file.getAbsolutePath();
        // Lower case lets .WAV and .OGG match too; every other extension is labelled audio/mpeg.
        String lower = path.toLowerCase();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, lower.endsWith(".wav") ? "audio/x-wav"
                : lower.endsWith(".ogg") ? "audio/ogg" : "audio/mpeg");
        // For types 1, 2 and 4 exactly one of the three sound flags is true; for any other type
        // all three are false. IS_MUSIC is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A copy made earlier under the same path is replaced.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // insert returns null when the provider refuses the row; that becomes an IOException, so
        // onHandleIntent broadcasts ERROR.
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException(getString(R.string.unable_to_register_sound, path));
        }
        return uri;
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager matches categories, so a receiver's IntentFilter must list
        // CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

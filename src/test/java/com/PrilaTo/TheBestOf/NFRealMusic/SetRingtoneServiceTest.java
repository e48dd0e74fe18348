/*
 * Runs the ringtone service against a provider registered as the media store. It checks that each
 * request points the settings default at a stored row of the right MIME type and writes the alarm
 * file. It also checks that a request without an audio item is reported, by turning local
 * broadcasts into ordered tags for the final assertion.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** Test stand-in for the device's media store: keeps inserted rows and answers their type. */
    public static class MediaStoreStandIn extends ContentProvider {
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Ids count up across all inserts, so the first row is .../1 and the second .../2,
            // whatever base URI is used.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }
        @Override public String getType(Uri uri) {
            // A URI that insert never returned gives null, which fails the MIME type assertion
            // below.
            return rows.containsKey(uri) ? rows.get(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }
        /**
         * Only insert and getType keep data; delete, query and update change nothing and return
         * nothing.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void setsAssetTrackAsRingtoneAndAlarmAndReportsBadItem() {
        Context context = RuntimeEnvironment.getApplication();
        // Registered under the media store authority, so the resolver sends media store URIs to
        // this provider.
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        final List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // A broadcast carrying categories matches only if the filter lists each one, so this
        // admits broadcasts with the default category as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Each broadcast becomes SET or ERROR followed by its type extra, or 0 when the
                // extra is absent; for example, an alarm success gives SET4.
                received.add(i.getAction().replace(SetRingtoneService.BROADCAST_RINGTONE_SET, "SET")
                        .replace(SetRingtoneService.BROADCAST_ERROR, "ERROR") + i.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
            }
        }, filter);
        SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);
        AudioItem item = new AudioItem("tone1.wav", "Tone A", "", AudioItem.TrackType.ASSET);
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM}) {
            // Called directly, so each request finishes on the test thread before the next line
            // runs.
            service.onHandleIntent(new Intent().putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio569150/playlist_0")
                    .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
            assertNotNull(uri);
            assertEquals("audio/x-wav", store.getType(uri));
        }
        File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone1.wav");
        assertEquals(16044, alarm.length());
        // Type 4 is the alarm type, and its row must carry the alarm flag.
        assertTrue(store.rows.get(RingtoneManager.getActualDefaultRingtoneUri(context, 4)).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));

        // No audio item is passed, with type 2, the notification type, so the expected record is
        // ERROR2.
        service.onHandleIntent(new Intent().putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 2));
        // Local broadcasts are delivered through the main looper, so they reach the receiver only
        // once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[SET1, SET4, ERROR2]", received.toString());
    }
}

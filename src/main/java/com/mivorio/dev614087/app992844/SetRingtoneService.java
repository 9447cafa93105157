/*
 * Works through one request at a time on the worker thread of an IntentService. The item, the
 * assets folder and the sound type come from extras. The track is streamed into a shared media
 * folder through copy, and a media store row is created with exactly one of the ringtone,
 * notification and alarm flags set. That row becomes the system default for the type. A local
 * broadcast then reports the outcome.
 */
package com.mivorio.dev614087.app992844;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager TYPE_ value): copies it, from the app's assets (relative to AUDIO_FOLDER when
 * one is given) or from its URL, into the shared Ringtones, Notifications or Alarms folder, adds
 * it to the media store as that kind of sound and sets it as the default of that type. Broadcasts
 * RINGTONE_SET when done, ERROR when the track could not be copied.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes every extra key and both broadcast actions, giving PREFIX + "RINGTONE_SET" and
     * PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev614087.app992844.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any value other than the notification or alarm type lands in the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the URI's last path segment, for example "audio/tone_a.mp3" gives
        // "tone_a.mp3"; a URI with no '/' is used whole.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Stays "ERROR" unless every step through setting the default completes.
        String result = "ERROR";
        // An asset path gets the folder prepended with '/', so folder "audio" and uri "x.mp3" open
        // "audio/x.mp3"; other items are read from their URL. try-with-resources closes this
        // stream.
        try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream()) {
            Uri sound;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the shared folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // Under scoped storage the relative path chooses the shared folder instead of a
                // file path.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(sound));
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The public folder may not exist yet.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                // Before Q the media store row points to the file that was written through the
                // DATA column.
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
            }
            // Applies to the type that was requested, so a notification sound replaces only the
            // notification default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = "RINGTONE_SET";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sent whether the copy succeeded or not, so listeners always hear an outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Closes only the output stream; the caller owns and closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // Copies in chunks of up to 8192 bytes until read returns -1 at end of stream.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closing in finally flushes the media store or file stream even when a read fails
            // partway.
            out.close();
        }
    }
}

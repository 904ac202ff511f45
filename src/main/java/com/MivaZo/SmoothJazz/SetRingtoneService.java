package com.MivaZo.SmoothJazz;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track into the shared folder for ringtones, notification sounds or alarms, registers
 * the copy with the media store and makes it the default sound of that type. Started by
 * Audio69755.setAsRingtone; its SetRingtoneReceiver hears RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        if (intent != null) {
            final AudioItem item = intent.getParcelableExtra(
                    "com.MivaZo.SmoothJazz.SetRingtoneService.AUDIO_ITEM");
            final String folder = intent.getStringExtra(
                    "com.MivaZo.SmoothJazz.SetRingtoneService.AUDIO_FOLDER");
            final int type = intent.getIntExtra(
                    "com.MivaZo.SmoothJazz.SetRingtoneService.RINGTONE_TYPE", -1);
            try {
                set = item != null && setSound(item, folder, type);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        final Intent result = new Intent(set ? "com.MivaZo.SmoothJazz.SetRingtoneService.RINGTONE_SET"
                : "com.MivaZo.SmoothJazz.SetRingtoneService.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    // Returns false for a type other than the three RingtoneManager types, a folder that can't be
    // made, or a media store that takes no row. A missing source throws.
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        final String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        final Uri source = Uri.parse(item.uri);
        final String name = source.getLastPathSegment();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the media store makes the file in the shared folder and refuses a
            // path given by the app.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }

        // An asset is read from the playlist's folder in the assets, anything else from its file
        // (a plain path or a file: address). The source is opened before the media store row is
        // made, and the copy keeps the track's file name and is written through that row.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                : new FileInputStream(source.getPath())) {
            final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        return true;
    }
}

package com.meldetec.doaqunutoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a playlist track the default ringtone, notification or alarm sound (RINGTONE_TYPE is one
 * of RingtoneManager's TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM 4). The track, an asset
 * in AUDIO_FOLDER, a local file or an http(s) URL, is copied to the public folder for its type,
 * registered with MediaStore and set as the default. RINGTONE_SET or ERROR (with ERROR_MESSAGE)
 * is broadcast afterwards. From API 29 MediaStore refuses a DATA path, so there the copy is made
 * through MediaStore itself.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.meldetec.doaqunutoffline.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.meldetec.doaqunutoffline.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.meldetec.doaqunutoffline.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.meldetec.doaqunutoffline.SetRingtoneService.ERROR_MESSAGE";

    public static final String BROADCAST_RINGTONE_SET = "com.meldetec.doaqunutoffline.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.meldetec.doaqunutoffline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Build.VERSION.SDK_INT >= 29
                    ? insertTrack(item, folder, type) : register(item, copyTrack(item, folder, type), type));
            broadcast.setAction(BROADCAST_RINGTONE_SET);
        } catch (Exception e) {
            e.printStackTrace();
            broadcast.setAction(BROADCAST_ERROR);
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        sendBroadcast(broadcast);
    }

    /**
     * Copies the track under its own file name into Ringtones, Notifications or Alarms on
     * external storage, replacing an earlier copy.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        InputStream in = open(item, folder);
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory(type));
            dir.mkdirs();
            File file = new File(dir, name(item));
            copy(in, new FileOutputStream(file));
            return file;
        } finally {
            in.close();
        }
    }

    /**
     * API 29 and later: MediaStore makes the file in the folder for the type and the track is
     * written through the returned uri. An earlier copy of the same name is deleted first.
     */
    private Uri insertTrack(AudioItem item, String folder, int type) throws IOException {
        InputStream in = open(item, folder);
        try {
            String name = name(item);
            String relativePath = directory(type) + "/";
            Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentResolver resolver = getContentResolver();
            Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                    new String[]{relativePath, name}, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        resolver.delete(ContentUris.withAppendedId(collection, cursor.getLong(0)), null, null);
                    }
                } finally {
                    cursor.close();
                }
            }
            ContentValues values = values(item, name, type);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("MediaStore did not register " + relativePath + name);
            }
            copy(in, resolver.openOutputStream(uri));
            return uri;
        } finally {
            in.close();
        }
    }

    private static String directory(int type) {
        return type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    }

    private static String name(AudioItem item) {
        return item.isRemote() ? Uri.parse(item.uri).getLastPathSegment() : new File(item.uri).getName();
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    /**
     * Closes out when done.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Returns the MediaStore uri of the copy, flagged as a sound of the given type only.
     */
    private Uri register(AudioItem item, File file, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = values(item, file.getName(), type);
        values.put(MediaStore.MediaColumns.DATA, path);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy set before is registered already; its row goes so the file is listed once.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            throw new IOException("MediaStore did not register " + path);
        }
        return uri;
    }

    /**
     * Title, mime type and the flags that mark the sound as of the given type only.
     */
    private static ContentValues values(AudioItem item, String name, int type) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        return values;
    }
}

package com.meldetec.doaqunutoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * is broadcast afterwards.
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
            File file = copyTrack(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(item, file, type));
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
        String name;
        InputStream in;
        if (item.isAsset()) {
            name = new File(item.uri).getName();
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote()) {
            name = Uri.parse(item.uri).getLastPathSegment();
            in = new URL(item.uri).openStream();
        } else {
            name = new File(item.uri).getName();
            in = new FileInputStream(item.uri);
        }
        try {
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            File file = new File(dir, name);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            return file;
        } finally {
            in.close();
        }
    }

    /**
     * Returns the MediaStore uri of the copy, flagged as a sound of the given type only.
     */
    private Uri register(AudioItem item, File file, int type) throws IOException {
        String path = file.getAbsolutePath();
        String name = file.getName();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy set before is registered already; its row goes so the file is listed once.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            throw new IOException("MediaStore did not register " + path);
        }
        return uri;
    }
}

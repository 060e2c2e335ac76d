package com.meldetec.doaqunutoffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

/**
 * One track of a playlist. The uri is either a remote http(s) address or the name of a file in
 * the app's assets, which is opened as the playlist's folder + "/" + uri.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        UNKNOWN,
        AUDIO_FILE,
        PODCAST,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            // Callers call type.isLiveStream() without a null check.
            item.type = type != null ? type : Type.UNKNOWN;
            return item;
        }
    }

    // "scheme:" as in RFC 3986: a letter followed by letters, digits, '+', '-' or '.'
    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.\\-]*:");

    private static final AudioItem NONE = new Builder().build();

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type = Type.UNKNOWN;

    AudioItem() {
    }

    /**
     * The one shared empty item, matched by no real track.
     */
    public static AudioItem none() {
        return NONE;
    }

    /**
     * Both non-null and with the same uri once normalized, ignoring case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    public static String normalizeUri(String s) {
        return s == null ? "" : s.trim();
    }

    public boolean isRemote() {
        String s = normalizeUri(uri).toLowerCase(java.util.Locale.US);
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /**
     * A non-empty uri with no scheme that is not an absolute path names a file in the assets.
     */
    public boolean isAsset() {
        String s = normalizeUri(uri);
        return s.length() > 0 && !s.startsWith("/") && !SCHEME.matcher(s).find();
    }

    /**
     * Only remote files can be downloaded into the cache; a live stream has no end.
     */
    public boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{uri, title, description, artist, album, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String typeName = in.readString();
            item.type = typeName != null ? Type.valueOf(typeName) : Type.UNKNOWN;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

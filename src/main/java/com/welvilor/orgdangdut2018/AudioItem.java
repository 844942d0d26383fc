/*
 * Value object for one playlist track, holding the uri, the display text, optional tag fields and
 * a Source that decides how the track is opened, cached, shared or played. Instances move between
 * the screens and the service as parcels, written and read field by field in one fixed order.
 * Playback compares tracks with isSameAs, not equals.
 */
package com.welvilor.orgdangdut2018;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It is Parcelable (and deliberately not Serializable), so it can be put
 * in a Bundle or an Intent extra without ambiguity.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track. The names are the track type tokens of the resource arrays (in any case) and
     * are stored in the saved playlist.
     */
    public enum Source {
        ASSET, FILE, REMOTE, STREAM, FEED;

        /**
         * True for a live stream, which has no length, is never cached and cannot be a ringtone.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Shared stand-in for "no current item"; it never matches a real item.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /**
     * Never null.
     */
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a change on one side must
     * be made on the other.
     */
    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // The source travels as its name(), so valueOf needs the constant names to match on both
        // sides.
        source = Source.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe form of {@link #isSameAs(AudioItem)}.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first argument gives false even when the second is null too.
        return a != null && a.isSameAs(b);
    }

    /**
     * True for the same track: the same instance, or an equal non-null uri with an equal title.
     */
    public boolean isSameAs(AudioItem o) {
        // The title is compared null-safely, so two items with the same uri and both titles null
        // count as the same; an item with a null uri matches no other instance.
        return o == this || (o != null && uri != null && uri.equals(o.uri) && TextUtils.equals(title, o.title));
    }

    /**
     * The file lies in the app's assets, under the playlist's folder when that is set.
     */
    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * A remote audio file that can be downloaded to the cache; live streams never can.
     */
    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    /**
     * The uri is a link worth sharing, so it is appended to the share text.
     */
    public boolean showsUri() {
        return source == Source.REMOTE || source == Source.STREAM;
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
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

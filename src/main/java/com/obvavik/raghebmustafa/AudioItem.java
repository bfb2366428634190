/*
 * Holds one track's text fields and duration and classifies the uri by its prefix; it moves
 * between components as a Parcelable and is saved with Java serialization.
 */
package com.obvavik.raghebmustafa;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * One track of a playlist. location is where the playlist says the track is; uri is what is
 * played and what the audio cache keys on, and starts as the location. duration is in seconds.
 */
public class AudioItem implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	String uri;
	String location;
	String title;
	String description;
	String trackType;
	String date;
	String artist;
	String album;
	int duration;

	AudioItem(String location, String title, String description, String trackType) {
		this.location = location;
		this.uri = location;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them; a new field must go at the same
	 * position in both, or later fields land in the wrong slots.
	 */
	private AudioItem(Parcel in) {
		uri = in.readString();
		location = in.readString();
		title = in.readString();
		description = in.readString();
		trackType = in.readString();
		date = in.readString();
		artist = in.readString();
		album = in.readString();
		duration = in.readInt();
	}

	boolean isAsset() {
		return uri != null && uri.startsWith("file:///android_asset/");
	}

	boolean isLocalFile() {
		return uri != null && !isAsset() && (uri.startsWith("/") || uri.startsWith("file://"));
	}

	boolean isRawResource() {
		return uri != null && uri.startsWith("android.resource://");
	}

	boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * Items match by uri alone, so entries with different titles but one uri match; two null uris
	 * match as well, since TextUtils.equals treats both null as equal.
	 */
	boolean isSameItem(AudioItem other) {
		return other != null && TextUtils.equals(uri, other.uri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(location);
		out.writeString(title);
		out.writeString(description);
		out.writeString(trackType);
		out.writeString(date);
		out.writeString(artist);
		out.writeString(album);
		out.writeInt(duration);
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

/*
 * Holds one navigation step: a URI with an optional scroll position and a bundle of extra values.
 * It implements Parcelable so that a stack of steps can be saved and restored across Android state
 * and process boundaries.
 */
package de.teldatix.android.kaiserpfalz.util;

import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class BackStackEntry implements Parcelable {

	public static final Creator<BackStackEntry> CREATOR = new Creator<BackStackEntry>() {
		public BackStackEntry createFromParcel(Parcel source) {
			return new BackStackEntry(source);
		}

		public BackStackEntry[] newArray(int size) {
			return new BackStackEntry[size];
		}
	};
	private Bundle bundle = new Bundle();
	private Uri uri;

	private Point scrollPos;

	public BackStackEntry() {

	}

	/**
	 * Reads the uri and then the scroll position, the same order writeToParcel writes them;
	 * changing the order on one side only would assign each value to the wrong field.
	 */
	public BackStackEntry(Parcel in) {
		uri = in.readParcelable(Uri.class.getClassLoader());
		scrollPos = in.readParcelable(Point.class.getClassLoader());
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(uri, flags);
		dest.writeParcelable(scrollPos, flags);
	}

	public Point getScrollPos() {
		return scrollPos;
	}

	public void setScrollPos(Point scrollPos) {
		this.scrollPos = scrollPos;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}
}

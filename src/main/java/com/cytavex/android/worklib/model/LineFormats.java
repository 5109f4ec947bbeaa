/*
 * Pairs a numeric format id with a format name and passes the pair between components as a
 * Parcelable. The id is written first and the name second, and the Parcel constructor reads them
 * back in that order.
 */
package com.cytavex.android.worklib.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class LineFormats implements Parcelable {
	public String formatName;
	public long formatId;

	public LineFormats(long formatId, String formatName) {
		this.formatId = formatId;
		this.formatName = formatName;
	}

	public LineFormats(Parcel source) {
		this.formatId = source.readLong();
		this.formatName = source.readString();
	}

	/**
	 * Returns the text before the first '|', so "pdf|A4" gives "pdf". A name with no '|' makes
	 * indexOf return -1 and substring throw, and a null name throws as well.
	 */
	public CharSequence getSubFormatName() {
		int i = formatName.indexOf("|");
		return formatName.substring(0, i);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.formatId);
		dest.writeString(this.formatName);
	}

	public static Parcelable.Creator<LineFormats> CREATOR = new Parcelable.Creator<LineFormats>() {
		@Override
		public LineFormats[] newArray(int size) {
			return new LineFormats[size];
		}

		@Override
		public LineFormats createFromParcel(Parcel source) {
			return new LineFormats(source);
		}
	};
}

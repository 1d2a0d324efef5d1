/*
 * NoteFilter describes how a notes list is narrowed, by all notes, by a color name or by a screen
 * name, along with a display title and a value. It parcels as three strings in a fixed order.
 * getFilterButtonColor maps a filter to the color resource for its button.
 */
package com.quanetix.android.notes;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

public class NoteFilter implements Parcelable {
	public static final String TAG = "NOTE_FILTER";
	public static final String INDIVIDUAL_BLUE_PREFIX = " - ";
	/**
	 * A filter with this value, compared ignoring case, gets the individual-blue button color just
	 * as a SCREENNAME filter does.
	 */
	public static final String MY_BLUE_VALUE = "My Blue Notes";
	public enum Type {
		ALL, COLOR, SCREENNAME
	}
	public static final Parcelable.Creator<NoteFilter> CREATOR = new Creator<NoteFilter>() {
		@Override
		public NoteFilter createFromParcel(Parcel source) {
			return new NoteFilter(source);
		}

		@Override
		public NoteFilter[] newArray(int size) {
			return new NoteFilter[size];
		}
	};
	/**
	 * New filters default to COLOR with empty title and value.
	 */
	private Type type = Type.COLOR;
	private String title = "";
	private String value = "";
	
	public NoteFilter(Type type, String title, String value) {
		this.type = type;
		this.title = title;
		this.value = value;
	}
	
	public NoteFilter(Parcel p) {
		// same order as written by writeToParcel
		type = Type.valueOf(p.readString());
		title = p.readString();
		value = p.readString();
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public Type getType() {
		return type;
	}
	
	public void setType(Type t) {
		type = t;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		// Written in the order the Parcel constructor reads: type name, title, value.
		p.writeString(type.name());
		p.writeString(title);
		p.writeString(value);
	}
	
	public static int getFilterButtonColor(NoteFilter noteFilter, UBActivity activity) {
		int color;
		String type = noteFilter.getType().name();
		String value = noteFilter.getValue();
		// Type names are compared ignoring case, but values must match the lowercase Color names
		// exactly, so "Pink" falls to the default white.
		if (type.equalsIgnoreCase(NoteFilter.Type.COLOR.name())) {
			switch(value) {
			case "pink":
				color = activity.getResources().getColor(R.color.notes_pink);
				break;
			case "green":
				color = activity.getResources().getColor(R.color.notes_green);
				break;
			case "yellow":
				color = activity.getResources().getColor(R.color.notes_yellow);
				break;
			case "blue":
				color = activity.getResources().getColor(R.color.notes_blue);
				break;
			default:
				color = activity.getResources().getColor(R.color.notes_white);
			}
		} else if (type.equalsIgnoreCase(NoteFilter.Type.SCREENNAME.name())
				|| value.equalsIgnoreCase(NoteFilter.MY_BLUE_VALUE)) {
			// Reached for SCREENNAME filters, or for any non-COLOR filter whose value is
			// MY_BLUE_VALUE in any case, e.g. an ALL filter with "my blue notes".
			color = activity.getResources().getColor(R.color.notes_individual_blue);
		} else {
			// Remaining filters, such as ALL with any other value, get white.
			color = activity.getResources().getColor(R.color.notes_white);
		}
		return color;
	}
}

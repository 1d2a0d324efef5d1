/*
 * Builds a tree of sections, either recursively from JSON or from a Parcel, and flattens it for
 * list display. level is never read from JSON: only flatten sets it, writing each node's depth
 * into the node itself. Levels therefore mean something only after flatten has run on the tree.
 * The parcel form writes level and children recursively.
 */
package com.quanetix.android.record;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A node of a record's section tree: title ("t"), page id ("p", shown at "#page<id>") and child
 * sections ("h"). The root holds only children.
 */
public class IndexRecordSection implements Parcelable {
	private String title = null;
	private String id = null;
	private int level = 0;
	private ArrayList<IndexRecordSection> children = new ArrayList<IndexRecordSection>();

	public IndexRecordSection() {
	}

	public IndexRecordSection(String title, String id) {
		this.title = title;
		this.id = id;
	}

	public IndexRecordSection(JSONObject o) throws JSONException {
		// isNull is true for a missing key or a JSON null, so both become Java null where
		// getString would throw on a missing key.
		title = o.isNull("t") ? null : o.getString("t");
		id = o.isNull("p") ? null : o.getString("p");
		// optJSONArray gives null when "h" is missing or not an array, so such a node is a leaf.
		JSONArray h = o.optJSONArray("h");
		for (int i = 0; h != null && i < h.length(); i++) {
			add(new IndexRecordSection(h.getJSONObject(i)));
		}
	}

	public IndexRecordSection(Parcel source) {
		title = source.readString();
		id = source.readString();
		level = source.readInt();
		// createTypedArrayList rebuilds each child through CREATOR, so the subtree is read in the
		// order writeTypedList wrote it.
		children = source.createTypedArrayList(CREATOR);
	}

	public void add(IndexRecordSection section) {
		children.add(section);
	}

	/** All sections below this one, depth first, each with its depth (0 for the top level). */
	public ArrayList<IndexRecordSection> flatten() {
		ArrayList<IndexRecordSection> list = new ArrayList<IndexRecordSection>();
		flatten(list, 0);
		return list;
	}

	private void flatten(ArrayList<IndexRecordSection> list, int depth) {
		for (IndexRecordSection s : children) {
			// Order is depth first, parent before children, so root→A→B gives [A(0), B(1)]. Since
			// level is stored on the child, flattening a subtree renumbers it from 0.
			s.level = depth;
			list.add(s);
			s.flatten(list, depth + 1);
		}
	}

	public int getNumSections() {
		// Builds the whole flat list on each call and, as a side effect, rewrites every level
		// below this node.
		return flatten().size();
	}

	public String getTitle() {
		return title;
	}

	public String getId() {
		return id;
	}

	public int getLevel() {
		return level;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(id);
		dest.writeInt(level);
		dest.writeTypedList(children);
	}

	public static final Parcelable.Creator<IndexRecordSection> CREATOR = new Parcelable.Creator<IndexRecordSection>() {
		public IndexRecordSection createFromParcel(Parcel source) {
			return new IndexRecordSection(source);
		}

		public IndexRecordSection[] newArray(int size) {
			return new IndexRecordSection[size];
		}
	};
}

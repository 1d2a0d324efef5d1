/*
 * Contract for one level of a category index. A level is reached by position, code or name, and
 * child levels are opened with getSubIndex. Implementations also keep a current position and
 * answer drug-interaction and exam-progress queries for their entries.
 */
package com.quanetix.android.index;

import android.content.Context;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.ExamProg;
import com.quanetix.android.resource.DrugInteraction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * One level of a category's index: an ordered list of entries, each a record or a sub-index.
 */
public interface Index {
	int findEntry(String entry);
	IndexEntry getEntryFromCode(int code);
	/**
	 * GlimpseSearcher treats a null result as no hit, and treats a returned entry that is a
	 * sub-index as not being a record.
	 */
	IndexEntry glimpse(String entry);
	int findEntries(Context ctx, ArrayList<ArrayList<IndexEntry>> resultSet, String entry, int limit, boolean glimpseFirst);
	int getCurrent();
	IndexEntry getItem(Context ctx, ContentCategory cc, int number);
	HashMap<Integer, ExamProg> getExamProgMap(Context ctx, ContentCategory cc, boolean clearExistingMap);
	String getName();
	Index getParent();
	int getSize();
	Index getSubIndex(IndexEntry ie, int tagNumber);
	boolean hasParent();
	boolean isInteraction();
	Vector<DrugInteraction> runInteractions(HashSet<IndexEntry> ids);
	int getCurPosition();
	String getSectionData(ArrayList<IndexSection> sections);
	String getImageName();
	int getCatCode();
	boolean isAlphabetical();
	void setCurPosition(int curPosIn);
}

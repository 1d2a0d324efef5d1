/*
 * Runs SQLite full-text queries over one or more content categories and returns the hits, with the
 * highest rank first. multiSearch cleans up the query text, calls search once per category, then
 * merges and sorts all the results. For each category, search opens that category's database
 * read-only and counts all its documents. It then runs a MATCH query that reads docid, the
 * matchinfo blob, title, word count and, unless the category is marked limitedfts, a snippet. The
 * hits become SearchResult objects, which BMSearchRanker scores from the average word count and
 * the document count.
 */
package com.quanetix.android.search;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;

public class FTSearch {
	public void FTSearch() {
	}

	public ArrayList<SearchResult>multiSearch(Context context, 
											  ArrayList<ContentCategory> ccats,
											  String search) {
		if(search==null)
			search="";
		
		//drop all quotes if they are unbalanced
		int totalOfQuote = 0;
		for(int i = 0;i<search.length();i++) {
			if(search.charAt(i)=='\"')
				totalOfQuote++;
		}
		// An odd number of quotes cannot form phrases, so every quote is removed; for example, the
		// text "heart attack with one quote mark becomes heart attack.
		if(totalOfQuote%2 != 0)
			search = search.replaceAll("\"", "");
		
		//to get out weird chars
		search = search.replaceAll("[-,.?+=!@#$%^]", " ");
		
		ArrayList<SearchResult>results = new ArrayList<SearchResult>();
		
		for(int i = 0;i<ccats.size();i++)
			results.addAll(search(context, ccats.get(i), search));
		
		//sort the results
		Collections.sort(results);

		return results;
	}
	
	private ArrayList<SearchResult>search(	Context context,
											ContentCategory ccat, String search) {
		ArrayList<SearchResult>results = new ArrayList<SearchResult>();
		String limitedFTS = CategoriesDB.getCategoriesDB(context).getCategory(ccat.getCatCode()).getProperty(context, "limitedfts");
		
		
		SQLiteDatabase sqlDB = null;
		Cursor c = null;
		int catcode = ccat.getCatCode();
		double avgCount = 0;
		// Starts at 1 so the average below never divides by zero when the count query returns no
		// row.
		int countDocs = 1;

		try {
			sqlDB = SQLiteDatabase.openDatabase(ccat.getSQLStyleDBPath(context) ,null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

			// Gives a plain-text extract from column 0, at most 6 tokens long, with empty start,
			// end and ellipsis markers.
			String selectClause = "snippet(docs, '', '', '', 0,6) AS snippet";
			// The "pcx" format gives the phrase count, the column count, then three values for
			// each phrase and column pair.
			String matchinfoClause = "matchinfo(docs,\"pcx\") AS matchinfo";
			//count all documents in the table
			c = sqlDB.query("docs",
							new String[]{"count(content) AS count"},
							null, null, null, null, null);
			if(c != null && c.getCount()>0) {
				if(c.moveToFirst())
					countDocs = c.getInt(c.getColumnIndex("count"));
			}
			if(c != null)
				c.close();
			// When the category's limitedfts property is "true" in any case, the snippet is not
			// asked for and the title is used as the result text.
			if(limitedFTS!=null &&limitedFTS.equalsIgnoreCase("true"))
				c = sqlDB.query("docs",
						new String[]{"docid", matchinfoClause, "title", "wordcount"},
						"docs MATCH ?", new String[]{search}, null, null, null);
			else
				c = sqlDB.query("docs",
								new String[]{"docid", selectClause, matchinfoClause, "title", "wordcount"},
								"docs MATCH ?", new String[]{search}, null, null, null);
			
			if(c == null || c.getCount()<=0) {
				Log.e("fts", "No Results Found for search string: " + search);
			}
			else {
				//first get the average word count of the docs
				double wordCount = 0;
				if(c.moveToFirst()) {
					do {
						wordCount += Integer.parseInt(c.getString(c.getColumnIndex("wordcount")));
					}while(c.moveToNext());
				}
				// This is the word total of the matching rows divided by the count of all
				// documents; for example, hits of 100, 200 and 300 words in 60 documents give 10.
				avgCount = wordCount/countDocs;
				
				if(c.moveToFirst()) {
					do {
						int docid = c.getInt(c.getColumnIndex("docid"));
						byte b[] = c.getBlob(c.getColumnIndex("matchinfo"));
						int wCount = Integer.parseInt(c.getString(c.getColumnIndex("wordcount")));
						String title = c.getString(c.getColumnIndex("title"));
						String s;
						if(limitedFTS!= null && limitedFTS.equalsIgnoreCase("true"))
							s = title;
						else
							s = c.getString(c.getColumnIndex("snippet"));
						
						int[]matchinfo = convertToIntArray(b);
						results.add(new SearchResult(catcode, docid, matchinfo, s, title, wCount));
					}while(c.moveToNext());					
				}
			}
		}
		catch(SQLiteException sqldbe) {
			// A query error is logged and not thrown; any results already built are still ranked
			// and returned.
			Log.e("fts", "Error: searching sqlite fts " + sqldbe);
		}
		// These closes sit outside the try, so they run both after success and after a caught
		// SQLiteException.
		if (c!=null)
			c.close();
		if(sqlDB != null)
			sqlDB.close();
		
		//now rank the results
		BMSearchRanker ranker = new BMSearchRanker(avgCount, countDocs);
		ranker.rankList(results);
		
		//now sort them again based on rank
		Collections.sort(results);
		
		return results;
	}
	
	private int[] convertToIntArray(byte[] input)
	{
	    // Reads the blob as 32-bit little-endian ints; for example, a 12-byte blob gives 3 ints,
	    // and leftover bytes short of 4 are dropped.
	    ByteBuffer byteBuffer = ByteBuffer.wrap(input);
	    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	    IntBuffer intBuffer = byteBuffer.asIntBuffer();
	    int[] array = new int[intBuffer.remaining()];
	    intBuffer.get(array);
	    return array;
	}
	
}

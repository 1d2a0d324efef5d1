/*
 * Holds one full-text hit: category code, document id, matchinfo numbers, title, word count, a
 * cleaned snippet and a rank set later by a ranker. compareTo orders higher ranks first, so
 * Collections.sort puts the most relevant hits at the front.
 */
package com.quanetix.android.search;

//higher rank is relevant

public class SearchResult implements Comparable{
	private int docid;
	private int[] matchinfo;
	private String snippet;
	private String title;
	private int wordCount;
	/**
	 * Stays 0 until setRank is called, so unranked results compare as equal.
	 */
	private double rank;
	private int catcode;
	
	public SearchResult(int catcode, int docid, int[] matchinfo, String snippet,String title, int wordCount) {
		this.docid = docid;
		this.matchinfo = matchinfo;
		//clean up the snippet
		this.snippet = snippet.replaceAll("  *", " "); 
		this.title = title;
		this.wordCount = wordCount;
		this.catcode = catcode;
	}

	public int[] getMatchinfo() {
		return matchinfo;
	}
	public void setMatchinfo(int[] matchinfo) {
		this.matchinfo = matchinfo;
	}
	public int getDocid() {
		return docid;
	}
	public void setDocid(int docid) {
		this.docid = docid;
	}
	public double getRank() {
		return rank;
	}
	public void setRank(double rank) {
		this.rank = rank;
	}
	public int getWordCount() {
		return wordCount;
	}
	public void setWordCount(int wordCount) {
		this.wordCount = wordCount;
	}
	public String getSnippet() {
		return snippet;
	}
	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setCatCode(int catcode) {
		this.catcode = catcode;
	}
	public int getCatCode() {
		return catcode;
	}
	
	@Override
	public String toString() {
		String output = "";
		
		output += " docid: " + docid;
		output += " matchinfo: ";
		// Needs a non-null matchinfo array.
		for(int i = 0; i< matchinfo.length; i++)
			output +=  matchinfo[i] + ",";
		output += " snippet: " + snippet;
		output += " title: " + title;
		output += " Rank: " + rank;
		
		return output;
	}

	@Override
	public int compareTo(Object another) {
		// Sorts in descending order: with ranks 2.5 and 1.0, the 2.5 result returns -1 and comes
		// first; a non-SearchResult argument throws ClassCastException.
		if(rank < ((SearchResult)another).getRank())
			return 1;
		if(rank > ((SearchResult)another).getRank())
			return -1;
		return 0;
	}
}

package com.quanetix.android.search;

import java.util.ArrayList;

/**
 * Okapi BM25 ranking of one category's full-text hits, computed from SQLite's matchinfo("pcx").
 * For each phrase and column: tf = hits in this row, df = rows with at least one hit.
 */
public class BMSearchRanker {
	private static final double K1 = 1.2;
	private static final double B = 0.75;

	private double avgCount;
	private int countDocs;

	public BMSearchRanker(double avgCount, int countDocs) {
		this.avgCount = avgCount;
		this.countDocs = countDocs;
	}

	public void rankList(ArrayList<SearchResult> results) {
		for (SearchResult sr : results)
			sr.setRank(rank(sr.getMatchinfo(), sr.getWordCount()));
	}

	private double rank(int[] mi, int wordCount) {
		int p = mi[0], c = mi[1];
		double lengthNorm = K1 * (1 - B + B * (avgCount > 0 ? wordCount / avgCount : 1));
		double score = 0;
		for (int i = 0; i < p; i++) {
			for (int j = 0; j < c; j++) {
				int base = 2 + 3 * (j + i * c);
				int tf = mi[base];
				int df = mi[base + 2];
				if (tf == 0)
					continue;
				// the "+1" form of the idf keeps terms that occur in most documents positive
				double idf = Math.log(1 + (countDocs - df + 0.5) / (df + 0.5));
				score += idf * tf * (K1 + 1) / (tf + lengthNorm);
			}
		}
		return score;
	}
}

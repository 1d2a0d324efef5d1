/*
 * Reduces an English word to a stem by removing suffixes in five fixed passes over the lower-cased
 * word held in w. Each pass reads and rewrites w, so the order of the passes matters. The helpers
 * classify letters as consonant or vowel and measure stems, and toString returns the result. For
 * example, "hopping" loses "ing" in step1 and then one of its doubled p's, giving "hop".
 */
package com.quanetix.android.glimpse;

/**
 * English suffix stripper following the published Porter (1980) algorithm: steps 1a-5b over the
 * lower-cased word. Words of one or two letters are returned unchanged.
 */
public class Stemmer {
	private String w;

	public Stemmer(String word) {
		w = word.toLowerCase();
		if (w.length() > 2) {
			step1();
			step2();
			step3();
			step4();
			step5();
		}
	}

	@Override
	public String toString() {
		return w;
	}

	private boolean cons(String s, int i) {
		char ch = s.charAt(i);
		if ("aeiou".indexOf(ch) >= 0) return false;
		// y is a consonant at the start of a word or after a vowel, and a vowel after a consonant:
		// in "toy" the y is a consonant, and in "syzygy" the first y is a vowel.
		if (ch == 'y') return i == 0 || !cons(s, i - 1);
		return true;
	}

	/** m: the number of vowel-consonant sequences in s. */
	private int m(String s) {
		// Counts each vowel run that is followed by a consonant: "tree" gives 0, "trouble" gives 1
		// and "oaten" gives 2.
		int n = 0;
		boolean vowelSeen = false;
		for (int i = 0; i < s.length(); i++) {
			if (!cons(s, i)) vowelSeen = true;
			else if (vowelSeen) { n++; vowelSeen = false; }
		}
		return n;
	}

	private boolean hasVowel(String s) {
		for (int i = 0; i < s.length(); i++) if (!cons(s, i)) return true;
		return false;
	}

	private boolean doubleCons(String s) {
		int l = s.length();
		return l > 1 && s.charAt(l - 1) == s.charAt(l - 2) && cons(s, l - 1);
	}

	/** *o: ends consonant-vowel-consonant, the last not w, x or y. */
	private boolean cvc(String s) {
		int l = s.length();
		if (l < 3 || !cons(s, l - 1) || cons(s, l - 2) || !cons(s, l - 3)) return false;
		return "wxy".indexOf(s.charAt(l - 1)) < 0;
	}

	private String stem(String suffix) {
		return w.substring(0, w.length() - suffix.length());
	}

	/** Replaces the first matching suffix of pairs (suffix, replacement) when m(stem) > minM. */
	private void replace(String[] pairs, int minM) {
		for (int i = 0; i < pairs.length; i += 2) {
			if (w.endsWith(pairs[i])) {
				String s = stem(pairs[i]);
				// The first matching suffix ends the search even when the measure is too small, so
				// a shorter suffix later in the list is never tried. For example, "relational" has
				// the stem "rel" with m = 1 > 0, so it becomes "relate".
				if (m(s) > minM) w = s + pairs[i + 1];
				return;
			}
		}
	}

	private void step1() {
		// "sses" and "ies" both lose their last two letters ("caresses" becomes "caress", "ponies"
		// becomes "poni"). Any other s ending except "ss" loses only the s.
		if (w.endsWith("sses") || w.endsWith("ies")) w = w.substring(0, w.length() - 2);
		else if (w.endsWith("s") && !w.endsWith("ss")) w = w.substring(0, w.length() - 1);

		boolean more = false;
		if (w.endsWith("eed")) {
			// "eed" drops its d only when the stem before it has m > 0: "agreed" becomes "agree",
			// but "feed" stays.
			if (m(stem("eed")) > 0) w = w.substring(0, w.length() - 1);
		} else if (w.endsWith("ed") && hasVowel(stem("ed"))) {
			w = stem("ed"); more = true;
		} else if (w.endsWith("ing") && hasVowel(stem("ing"))) {
			w = stem("ing"); more = true;
		}
		if (more) {
			// After ed or ing is removed, some stems get a final e back or lose a doubled
			// consonant: "conflated" becomes "conflate", and "filing" becomes "file" through the m
			// = 1 cvc case.
			if (w.endsWith("at") || w.endsWith("bl") || w.endsWith("iz")) w += "e";
			else if (doubleCons(w) && "lsz".indexOf(w.charAt(w.length() - 1)) < 0) w = w.substring(0, w.length() - 1);
			else if (m(w) == 1 && cvc(w)) w += "e";
		}

		if (w.endsWith("y") && hasVowel(stem("y"))) w = stem("y") + "i";
	}

	private void step2() {
		replace(new String[]{"ational", "ate", "tional", "tion", "enci", "ence", "anci", "ance", "izer", "ize",
				"abli", "able", "alli", "al", "entli", "ent", "eli", "e", "ousli", "ous", "ization", "ize",
				"ation", "ate", "ator", "ate", "alism", "al", "iveness", "ive", "fulness", "ful", "ousness", "ous",
				"aliti", "al", "iviti", "ive", "biliti", "ble"}, 0);
	}

	private void step3() {
		replace(new String[]{"icate", "ic", "ative", "", "alize", "al", "iciti", "ic", "ical", "ic", "ful", "", "ness", ""}, 0);
	}

	private void step4() {
		String[] suffixes = {"al", "ance", "ence", "er", "ic", "able", "ible", "ant", "ement", "ment", "ent",
				"ion", "ou", "ism", "ate", "iti", "ous", "ive", "ize"};
		for (String suf : suffixes) {
			if (w.endsWith(suf)) {
				String s = stem(suf);
				// Every suffix needs m > 1 in its stem, and "ion" is also removed only after s or
				// t: "adoption" has the stem "adopt" with m = 2, so it becomes "adopt".
				if (m(s) > 1 && (!suf.equals("ion") || s.endsWith("s") || s.endsWith("t"))) w = s;
				return;
			}
		}
	}

	private void step5() {
		if (w.endsWith("e")) {
			String s = stem("e");
			int n = m(s);
			// A final e goes when m > 1, or when m is 1 and the stem is not cvc. "probate" becomes
			// "probat", but "rate" keeps its e because "rat" is cvc.
			if (n > 1 || (n == 1 && !cvc(s))) w = s;
		}
		// A final "ll" loses one l when m > 1: "controll" becomes "control".
		if (w.endsWith("ll") && m(w) > 1) w = w.substring(0, w.length() - 1);
	}
}

/*
 * Checks the data rules directly under Robolectric, with no app driver: the string layout of
 * legacy record bytes, journal articles read from a journal database, per-deck flashcard progress,
 * and exam sessions in ExamProgressDB. Each test builds the SQLite files it needs in the app's
 * data directory, whose path is joined to file names with no separator added. The exam progress
 * store outlives a single test, so its test uses an exam id that no other test uses.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.exams.ExamProgressDB;
import com.quanetix.android.itemizedcontent.Deck;
import com.quanetix.android.record.Journal;
import com.quanetix.android.record.JournalArticle;
import com.quanetix.android.record.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

/** The rules the journal, exam and deck jobs rest on: legacy record strings, journal databases, exam sessions. */
@RunWith(RobolectricTestRunner.class)
public class JournalsExamsRulesTest {

	/**
	 * Every test uses the application context for the data directory and the databases.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Builds a record of eight fixed header bytes, then each string in ISO-8859-1 followed by a
	 * zero byte, then html with no terminator. For example, ("T") gives the 8 header bytes, 'T',
	 * 0, and then the html.
	 */
	private static byte[] legacyRecord(String... strings) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[] { 0, 0, 0x1B, 0x59, 0, 0, 0, 0 });
		for (String s : strings) {
			b.write(s.getBytes(StandardCharsets.ISO_8859_1));
			b.write(0);
		}
		b.write("<p>html</p>".getBytes(StandardCharsets.ISO_8859_1));
		return b.toByteArray();
	}

	@Test
	public void legacyRecordStringsAndIssueNumber() throws Exception {
		byte[] rec = legacyRecord("Sample Journal", "SJM", "Vol 1 Issue 12", "");
		StringBuilder title = new StringBuilder(), jcode = new StringBuilder(), issue = new StringBuilder(), mess = new StringBuilder();
		int[] all = new int[2];
		// The builders are filled in order and all receives two values. For this record, the
		// header takes bytes 0 to 7, "Sample Journal" ends with a zero at 22, "SJM" at 26, "Vol 1
		// Issue 12" at 41, and the empty message's zero at 42, so all[0] is 42 and the html starts
		// at 43.
		Record.parseRecordData(rec, title, jcode, issue, mess, all);
		assertEquals("Sample Journal|SJM|Vol 1 Issue 12|", title + "|" + jcode + "|" + issue + "|" + mess);
		// The issue number is 12 from "Issue 12", not the volume's 1.
		assertEquals(12, all[1]);
		assertEquals(0, rec[all[0]]); // the message's terminator, just before the html
		assertEquals('<', rec[all[0] + 1]);
		// strings skipped unread end at the same place
		int[] some = new int[2];
		// With null builders the strings are skipped rather than read, yet the end offset and the
		// issue number come out the same.
		Record.parseRecordData(rec, new StringBuilder(), null, null, null, some);
		assertEquals(all[0], some[0]);
		assertEquals(12, some[1]);
		// an issue without a number counts as 1
		int[] none = new int[2];
		// An issue string with no digits, such as "Spring", gives 1.
		Record.parseRecordData(legacyRecord("T", "J", "Spring", "M"), null, null, null, null, none);
		assertEquals(1, none[1]);
	}

	@Test
	public void journalArticlesComeFromTheJournalDatabaseInTocOrder() {
		assertFalse(Journal.dbExists(ctx, 77));
		// With no journal_77.db, loading fails instead of throwing.
		assertEquals(Record.LoadResult.load_failure, new Journal(77, null, "none", 0L).processHTML(ctx));
		new File(UBActivity.getDataDir(ctx)).mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(UBActivity.getDataDir(ctx) + "journal_77.db", null);
		db.execSQL("CREATE TABLE articles (toc INTEGER, title TEXT, url TEXT)");
		// The rows go in with toc 2 before toc 1, so the first-article check shows that the order
		// comes from toc, not from insertion.
		db.execSQL("INSERT INTO articles VALUES (2, 'Second', 'https://www.example.org/2')");
		db.execSQL("INSERT INTO articles VALUES (1, 'First', 'https://www.example.org/1')");
		db.close();
		Journal j = new Journal(77, null, "J", 0L);
		assertEquals(Record.LoadResult.load_success, j.processHTML(ctx));
		assertEquals("First", j.getArticles(ctx).get(0).getTitle(ctx));
		// Each article link has the form batman:<journal>-<toc>.
		assertTrue(j.getHTML().indexOf("batman:77-1") < j.getHTML().indexOf("batman:77-2"));
		JournalArticle second = new JournalArticle(77, 2, null, null, 0L);
		assertEquals(Record.LoadResult.load_success, second.processHTML(ctx));
		assertEquals("https://www.example.org/2", second.getUrl());
		assertEquals("Second", second.getTitle(ctx));
		JournalArticle missing = new JournalArticle(77, 9, null, null, 0L);
		assertEquals(Record.LoadResult.load_failure, missing.processHTML(ctx));
		// An article missing from the database fails to load, and its url becomes the ap:77-9-0
		// form.
		assertEquals("ap:77-9-0", missing.getUrl());
		assertNull(j.getArticle(9));
	}

	@Test
	public void deckProgressIsKeptPerDeckAndReset() {
		new File(UBActivity.getDataDir(ctx)).mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(UBActivity.getDataDir(ctx) + "resources.db", null);
		db.execSQL("CREATE TABLE resources (id INTEGER PRIMARY KEY, type TEXT, extra TEXT, blob BLOB)");
		// Resource 40, of type FCD, holds deck 1 with cards 1 and 2 and deck 2 with a single card
		// whose id 1 also occurs in deck 1.
		db.execSQL("INSERT INTO resources VALUES (40, 'FCD', 'Decks', ?)", new Object[] { ("[{\"id\":1,\"title\":\"A\",\"cards\":"
				+ "[{\"id\":1,\"front\":\"f1\",\"back\":\"b1\"},{\"id\":2,\"front\":\"f2\",\"back\":\"b2\"}]},"
				+ "{\"id\":2,\"title\":\"B\",\"cards\":[{\"id\":1,\"front\":\"g1\",\"back\":\"h1\"}]}]").getBytes(StandardCharsets.UTF_8) });
		db.close();
		// The activity is built but not set up; getDeckFromDB only takes it as an argument.
		UBActivity a = org.robolectric.Robolectric.buildActivity(UBActivity.class).get();
		GraspCategory cat = new GraspCategory(ctx, com.quanetix.android.resource.ResourceDB.getResourceDB(ctx).getResourceByType(ctx, "FCD"));
		Deck d1 = Deck.getDeckFromDB(a, cat, 1);
		d1.setKnown(ctx, d1.getCards().get(0), true);
		// Marking the same card known twice still counts one known card.
		d1.setKnown(ctx, d1.getCards().get(0), true);
		assertEquals(1, Deck.getDeckFromDB(a, cat, 1).getNumKnown());
		// Progress is keyed by deck as well as by card, so card 1 of deck 2 is unaffected.
		assertEquals(0, Deck.getDeckFromDB(a, cat, 2).getNumKnown()); // the same card id in another deck
		// A deck id not in the JSON gives null.
		assertNull(Deck.getDeckFromDB(a, cat, 3));
		d1.resetProgress(ctx);
		assertEquals(0, Deck.getDeckFromDB(a, cat, 1).getNumKnown());
	}

	@Test
	public void examSessionsKeepAnswersUntilReset() {
		ExamProgressDB p = ExamProgressDB.getDB(ctx);
		new File(UBActivity.getDataDir(ctx)).mkdirs();
		String utid = "999-7-1"; // an exam no other test takes (the progress store outlives a test)
		// -1 means that the exam has no session for that instance.
		assertEquals(-1, p.getExamSession(utid, "study", false));
		// The question order is stored as a comma-separated id list.
		int s1 = p.startSession(utid, "study", "1,2,3");
		p.saveAnswer(s1, 1, 0, false);
		// Question 1 is answered twice, so both the answered count and the correct count are 1.
		p.saveAnswer(s1, 1, 1, true); // answering again replaces the answer
		assertEquals(1, p.getNumQuestionsAnswered(utid, s1, "study"));
		assertEquals(1, p.getNumCorrect(s1));
		assertEquals(3, p.getNumQuestions(utid, s1, "study"));
		assertEquals(s1, p.getExamSession(utid, "study", false));
		assertEquals(-1, p.getExamSession(utid, "test", false)); // instances keep apart
		// a new session replaces the current one
		int s2 = p.startSession(utid, "study", "3,2,1");
		assertEquals(s2, p.getExamSession(utid, "study", false));
		assertEquals("3,2,1", p.getQuestionIds(s2));
		assertEquals(0, p.getNumQuestionsAnswered(utid, s2, "study"));
		// reset closes every session of the exam
		p.startSession(utid, "test", "1");
		// The open sessions are s2 for study and the new one for test.
		assertEquals(2, p.getOpenSessionsForExam(utid).size());
		p.closeSessions(utid);
		assertEquals(-1, p.getExamSession(utid, "study", false));
		assertTrue(p.getOpenSessionsForExam(utid).isEmpty());
	}
}

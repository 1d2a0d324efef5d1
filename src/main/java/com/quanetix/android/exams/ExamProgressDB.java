package com.quanetix.android.exams;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.UBActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user's answers to exams, kept in examprogress.db in the data directory. A session is one
 * run through an exam instance ("study", "test", ...); the newest open session of an instance is
 * its current one.
 */
public class ExamProgressDB {
	private static final String DBNAME = "examprogress.db";
	private static ExamProgressDB instance = null;
	private String dbPath;

	private ExamProgressDB(Context context) {
		dbPath = UBActivity.getDataDir(context) + DBNAME;
	}

	public static synchronized ExamProgressDB getDB(Context context) {
		if (instance == null)
			instance = new ExamProgressDB(context);
		return instance;
	}

	private SQLiteDatabase open() {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS sessions (session_id INTEGER PRIMARY KEY AUTOINCREMENT, utid TEXT, inst_id TEXT, num_questions INTEGER, q_ids TEXT, open INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS answers (session_id INTEGER, q_id INTEGER, choice INTEGER, correct INTEGER, PRIMARY KEY (session_id, q_id))");
		return db;
	}

	/**
	 * The current session id of the exam instance, or -1 when it has none (every caller passes
	 * create false).
	 */
	public int getExamSession(String utid, String instanceId, boolean create) {
		int sessionId = -1;
		SQLiteDatabase db = open();
		Cursor c = db.rawQuery("SELECT session_id FROM sessions WHERE utid=? AND inst_id=? AND open=1 ORDER BY session_id DESC LIMIT 1",
				new String[] { utid, instanceId });
		if (c.moveToFirst())
			sessionId = c.getInt(0);
		c.close();
		db.close();
		return sessionId;
	}

	/**
	 * Closes the instance's open sessions and opens a new one that asks the given questions
	 * (comma-separated question ids, in the order they are asked).
	 */
	public int startSession(String utid, String instanceId, String qIds) {
		SQLiteDatabase db = open();
		ContentValues cv = new ContentValues();
		cv.put("open", 0);
		db.update("sessions", cv, "utid=? AND inst_id=?", new String[] { utid, instanceId });
		cv = new ContentValues();
		cv.put("utid", utid);
		cv.put("inst_id", instanceId);
		cv.put("num_questions", (qIds == null || qIds.length() == 0) ? 0 : qIds.split(",").length);
		cv.put("q_ids", qIds);
		cv.put("open", 1);
		int sessionId = (int) db.insert("sessions", null, cv);
		db.close();
		return sessionId;
	}

	/**
	 * Closes every session of the exam, so all its progress starts again from zero.
	 */
	public void closeSessions(String utid) {
		SQLiteDatabase db = open();
		ContentValues cv = new ContentValues();
		cv.put("open", 0);
		db.update("sessions", cv, "utid=?", new String[] { utid });
		db.close();
	}

	public int getNumQuestions(String utid, int sessionId, String instanceId) {
		return (int) count("SELECT num_questions FROM sessions WHERE session_id=?", sessionId);
	}

	public int getNumQuestionsAnswered(String utid, int sessionId, String instanceId) {
		return (int) count("SELECT COUNT(*) FROM answers WHERE session_id=?", sessionId);
	}

	public int getNumCorrect(int sessionId) {
		return (int) count("SELECT COUNT(*) FROM answers WHERE session_id=? AND correct=1", sessionId);
	}

	private long count(String sql, int sessionId) {
		long n = 0;
		SQLiteDatabase db = open();
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(sessionId) });
		if (c.moveToFirst())
			n = c.getLong(0);
		c.close();
		db.close();
		return n;
	}

	/**
	 * The question ids of the session in asking order, or null when the session fixed none.
	 */
	public String getQuestionIds(int sessionId) {
		String qIds = null;
		SQLiteDatabase db = open();
		Cursor c = db.rawQuery("SELECT q_ids FROM sessions WHERE session_id=?", new String[] { String.valueOf(sessionId) });
		if (c.moveToFirst())
			qIds = c.getString(0);
		c.close();
		db.close();
		return qIds;
	}

	public ArrayList<String> getOpenSessionsForExam(String utid) {
		ArrayList<String> instIds = new ArrayList<String>();
		SQLiteDatabase db = open();
		Cursor c = db.rawQuery("SELECT DISTINCT inst_id FROM sessions WHERE utid=? AND open=1", new String[] { utid });
		while (c.moveToNext())
			instIds.add(c.getString(0));
		c.close();
		db.close();
		return instIds;
	}

	public void saveAnswer(int sessionId, int qId, int choice, boolean correct) {
		SQLiteDatabase db = open();
		ContentValues cv = new ContentValues();
		cv.put("session_id", sessionId);
		cv.put("q_id", qId);
		cv.put("choice", choice);
		cv.put("correct", correct ? 1 : 0);
		db.insertWithOnConflict("answers", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	}

	/**
	 * The answered questions of the session: question id to the chosen choice.
	 */
	public HashMap<Integer, Integer> getAnswers(int sessionId) {
		HashMap<Integer, Integer> answers = new HashMap<Integer, Integer>();
		SQLiteDatabase db = open();
		Cursor c = db.rawQuery("SELECT q_id, choice FROM answers WHERE session_id=?", new String[] { String.valueOf(sessionId) });
		while (c.moveToNext())
			answers.put(c.getInt(0), c.getInt(1));
		c.close();
		db.close();
		return answers;
	}
}

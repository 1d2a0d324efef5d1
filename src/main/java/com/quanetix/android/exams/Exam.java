package com.quanetix.android.exams;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * One exam: a row of the content table "ts" and its questions from "tq", in q_order.
 */
public class Exam {
	// columns of the "ts" table
	public enum TSDBCol { id, about_code, version, title }

	private int id;
	private int version;
	private int catCode;
	private String title;
	private boolean randomize = false;
	private ArrayList<Question> questions = new ArrayList<Question>();

	public Exam(Cursor c, int catCode) {
		this.catCode = catCode;
		id = c.getInt(c.getColumnIndexOrThrow(TSDBCol.id.name()));
		version = c.getInt(c.getColumnIndexOrThrow(TSDBCol.version.name()));
		title = c.getString(c.getColumnIndexOrThrow(TSDBCol.title.name()));
	}

	public void addQuestion(Question q) {
		questions.add(q);
	}

	public void setRandomize(boolean r) {
		randomize = r;
	}

	public boolean getRandomize() {
		return randomize;
	}

	public int getNumQuestions() {
		return questions.size();
	}

	public ArrayList<Question> getQuestions() {
		return questions;
	}

	public Question getQuestionById(int qId) {
		for (Question q : questions)
			if (q.getId() == qId)
				return q;
		return null;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Unique test id, the key of the exam's progress in ExamProgressDB: "<catcode>-<ts.id>-<version>",
	 * so a new version of an exam starts without the old progress.
	 */
	public String getUTID() {
		return catCode + "-" + id + "-" + version;
	}

	/**
	 * Percent text without the "%" sign, cut to a whole number: 42.9 gives "42".
	 */
	public static String formatFloat(float pct) {
		return String.valueOf((int) pct);
	}
}

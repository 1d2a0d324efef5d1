package com.quanetix.android.exams;

import android.database.Cursor;
import android.util.Log;

import com.quanetix.android.category.ContentCategory;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One multiple-choice question: a row of the content table "tq".
 */
public class Question {
	// columns of the "tq" table; choices is a JSON array of strings, answer the 0-based index of
	// the right choice
	public enum TQDBCol { id, test_id, q_order, question, choices, answer, explanation }

	private int id;
	private String text;
	private String[] choices = new String[0];
	private int answer;
	private String explanation;

	public Question(Cursor c, ContentCategory cat) {
		id = c.getInt(c.getColumnIndexOrThrow(TQDBCol.id.name()));
		text = c.getString(c.getColumnIndexOrThrow(TQDBCol.question.name()));
		answer = c.getInt(c.getColumnIndexOrThrow(TQDBCol.answer.name()));
		explanation = c.getString(c.getColumnIndexOrThrow(TQDBCol.explanation.name()));
		try {
			JSONArray ja = new JSONArray(c.getString(c.getColumnIndexOrThrow(TQDBCol.choices.name())));
			choices = new String[ja.length()];
			for (int i = 0; i < choices.length; i++)
				choices[i] = ja.getString(i);
		} catch (JSONException e) {
			Log.e("Question", "question " + id + " of " + cat + ": " + e.getMessage());
		}
	}

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String[] getChoices() {
		return choices;
	}

	public int getAnswer() {
		return answer;
	}

	public String getExplanation() {
		return explanation;
	}
}

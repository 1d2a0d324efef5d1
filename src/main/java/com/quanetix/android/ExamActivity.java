/*
 * Runs one exam, loaded from the record in the intent, as a start page and a
 * one-question-at-a-time view that share a single layout. startInstance restores or fixes a
 * session's question order and saved answers. showQuestion redraws the view from pos and answers,
 * and answer stores a choice both in the progress database and in the in-memory map. instId,
 * sessionId, questions, answers and pos are set only once startInstance has found questions, so
 * showQuestion and answer rely on it having run first.
 */
package com.quanetix.android;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.ExamProgressDB;
import com.quanetix.android.exams.Question;
import com.quanetix.android.record.Record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Takes an exam record (type 2): a start page with the study and test progress, then the
 * questions one at a time. Study shows the right answer after each question; the test shows the
 * score once every question is answered. Answers are kept in ExamProgressDB.
 */
public class ExamActivity extends UBActivity {
	/**
	 * These two names also serve as progress-database keys, so study and test keep separate
	 * sessions and separate percentages.
	 */
	private static final String STUDY = "study";
	private static final String TEST = "test";

	private Exam exam;
	private ExamProgressDB progDB;
	private String instId = null; // the exam instance being taken; null on the start page
	private int sessionId;
	private ArrayList<Question> questions;
	/**
	 * Maps a question id to the chosen choice index, counted from zero; a key being present is
	 * what marks a question as answered.
	 */
	private HashMap<Integer, Integer> answers;
	/**
	 * Index into questions of the question on screen; the prev and next buttons are disabled at
	 * the ends, so it stays within 0 to questions.size() - 1.
	 */
	private int pos;

	private TextView statusTV, questionTV, feedbackTV;
	private RadioGroup choicesRG;
	private View startLL, questionSV, navLL;
	private Button studyB, testB, prevB, answerB, nextB;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.exam_activity_ll);
		statusTV = (TextView) findViewById(R.id.exam_status_tv);
		questionTV = (TextView) findViewById(R.id.exam_question_tv);
		feedbackTV = (TextView) findViewById(R.id.exam_feedback_tv);
		choicesRG = (RadioGroup) findViewById(R.id.exam_choices_rg);
		startLL = findViewById(R.id.exam_start_ll);
		questionSV = findViewById(R.id.exam_question_sv);
		navLL = findViewById(R.id.exam_nav_ll);
		studyB = (Button) findViewById(R.id.exam_study_b);
		testB = (Button) findViewById(R.id.exam_test_b);
		prevB = (Button) findViewById(R.id.exam_prev_b);
		answerB = (Button) findViewById(R.id.exam_answer_b);
		nextB = (Button) findViewById(R.id.exam_next_b);

		// If there is no record, the category is not a ContentCategory, or no exam has the id,
		// exam stays null and the screen shows only the not-found text, with no listeners
		// attached.
		Record r = getIntent().getParcelableExtra(IntentExtraField.record.name());
		Category cat = r == null ? null : r.getCategory(this);
		if (cat instanceof ContentCategory)
			exam = ((ContentCategory) cat).getExam(this, r.getExamId(this));
		if (exam == null) {
			statusTV.setText(R.string.exam_not_found);
			startLL.setVisibility(View.GONE);
			return;
		}
		getSupportActionBar().setTitle(r.getTitle(this));
		((TextView) findViewById(R.id.exam_title_tv)).setText(exam.getTitle());
		progDB = ExamProgressDB.getDB(this);

		studyB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startInstance(STUDY);
			}
		});
		testB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startInstance(TEST);
			}
		});
		findViewById(R.id.exam_reset_b).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With its sessions closed, the next start of either instance begins a fresh
				// session, and showStart redraws both percentages from it.
				progDB.closeSessions(exam.getUTID());
				showStart();
			}
		});
		prevB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// showQuestion disables prev at the first question, so pos cannot drop below zero
				// here.
				pos--;
				showQuestion();
			}
		});
		nextB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pos++;
				showQuestion();
			}
		});
		answerB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				answer();
			}
		});
		showStart();
	}

	/**
	 * A null instId marks the start page as current, which onBackPressed checks.
	 */
	private void showStart() {
		instId = null;
		startLL.setVisibility(View.VISIBLE);
		questionSV.setVisibility(View.GONE);
		navLL.setVisibility(View.GONE);
		String utid = exam.getUTID();
		studyB.setText(getString(R.string.exam_study, Exam.formatFloat(getPercent(STUDY))));
		testB.setText(getString(R.string.exam_test, Exam.formatFloat(getPercent(TEST))));
		// the score of a finished test
		int testSession = progDB.getExamSession(utid, TEST, false);
		int n = progDB.getNumQuestions(utid, testSession, TEST);
		if (testSession != -1 && n > 0 && progDB.getNumQuestionsAnswered(utid, testSession, TEST) == n) {
			int correct = progDB.getNumCorrect(testSession);
			statusTV.setText(getString(R.string.exam_score, correct, n, Exam.formatFloat(correct * 100f / n)));
		} else
			statusTV.setText("");
	}

	/**
	 * Returns the percentage answered in the instance's current session, falling back to the
	 * exam's own question count. Example: 3 answered of 12 gives 25; an exam with no questions
	 * gives 0 rather than dividing by zero.
	 */
	private float getPercent(String inst) {
		String utid = exam.getUTID();
		int s = progDB.getExamSession(utid, inst, false);
		int n = progDB.getNumQuestions(utid, s, inst);
		n = n > 0 ? n : exam.getNumQuestions();
		return n == 0 ? 0 : progDB.getNumQuestionsAnswered(utid, s, inst) * 100f / n;
	}

	/**
	 * Resumes the current session of the instance at its first unanswered question, or starts a
	 * new session whose question order is fixed now (shuffled when the exam is randomized).
	 */
	private void startInstance(String inst) {
		String utid = exam.getUTID();
		// The false argument looks up the open session without creating one; -1 means there is
		// none, and the new order is then stored as comma-separated ids such as "4,1,3".
		sessionId = progDB.getExamSession(utid, inst, false);
		if (sessionId == -1) {
			ArrayList<Question> order = new ArrayList<Question>(exam.getQuestions());
			if (exam.getRandomize())
				Collections.shuffle(order);
			StringBuilder ids = new StringBuilder();
			for (Question q : order)
				ids.append(ids.length() == 0 ? "" : ",").append(q.getId());
			sessionId = progDB.startSession(utid, inst, ids.toString());
		}
		questions = new ArrayList<Question>();
		String qIds = progDB.getQuestionIds(sessionId);
		// An empty stored order falls back to the exam's order; stored ids that the exam no longer
		// has are skipped, so questions can be shorter than the stored list.
		if (qIds == null || qIds.length() == 0)
			questions.addAll(exam.getQuestions());
		else
			for (String qId : qIds.split(",")) {
				Question q = exam.getQuestionById(Integer.parseInt(qId));
				if (q != null)
					questions.add(q);
			}
		// With no questions, the start page stays and instId stays null.
		if (questions.isEmpty())
			return;
		instId = inst;
		answers = progDB.getAnswers(sessionId);
		pos = 0;
		// The loop stops at the last index even when every question is answered, so pos always
		// points at a real question.
		while (pos < questions.size() - 1 && answers.containsKey(questions.get(pos).getId()))
			pos++;
		startLL.setVisibility(View.GONE);
		questionSV.setVisibility(View.VISIBLE);
		navLL.setVisibility(View.VISIBLE);
		showQuestion();
	}

	private void showQuestion() {
		Question q = questions.get(pos);
		Integer chosen = answers.get(q.getId());
		statusTV.setText(getString(R.string.exam_question_of, pos + 1, questions.size()));
		questionTV.setText(Html.fromHtml(q.getText()));
		// The check is cleared before the old buttons are removed; the new buttons get ids 1 to n,
		// so a saved choice c is checked as c + 1.
		choicesRG.clearCheck();
		choicesRG.removeAllViews();
		String[] choices = q.getChoices();
		for (int i = 0; i < choices.length; i++) {
			RadioButton rb = new RadioButton(this);
			rb.setId(i + 1); // RadioGroup needs positive ids: choice i has id i+1
			rb.setText(Html.fromHtml(choices[i]));
			choicesRG.addView(rb);
		}
		if (chosen != null)
			choicesRG.check(chosen + 1);
		// An answered question is locked: its choices and the Answer button are disabled.
		for (int i = 0; i < choicesRG.getChildCount(); i++)
			choicesRG.getChildAt(i).setEnabled(chosen == null);
		// study shows the answer at once; the test only after its last question
		boolean showAnswer = chosen != null && (STUDY.equals(instId) || getNumAnswered() == questions.size());
		feedbackTV.setText(showAnswer ? getFeedback(q, chosen) : "");
		prevB.setEnabled(pos > 0);
		nextB.setEnabled(pos < questions.size() - 1);
		answerB.setEnabled(chosen == null);
	}

	/**
	 * chosen is the zero-based choice index and is compared with getAnswer, which indexes
	 * getChoices the same way.
	 */
	private CharSequence getFeedback(Question q, int chosen) {
		String s = (chosen == q.getAnswer()) ? getString(R.string.exam_correct)
				: getString(R.string.exam_incorrect, q.getChoices()[q.getAnswer()]);
		if (q.getExplanation() != null && q.getExplanation().length() > 0)
			s += "<br/><br/>" + q.getExplanation();
		return Html.fromHtml(s);
	}

	private void answer() {
		// -1 is RadioGroup's value when no button is checked; nothing is saved then.
		int checked = choicesRG.getCheckedRadioButtonId();
		if (checked == -1)
			return;
		Question q = questions.get(pos);
		// Removes the +1 offset of the radio button ids.
		int choice = checked - 1;
		progDB.saveAnswer(sessionId, q.getId(), choice, choice == q.getAnswer());
		answers.put(q.getId(), choice);
		if (TEST.equals(instId)) {
			// The last test answer returns to the start page, whose status line then shows the
			// score. Otherwise pos wraps forward to an unanswered question, which must exist here.
			// Example: 5 questions, pos 3, only index 1 unanswered: pos goes 3, 4, 0, 1. Study
			// keeps pos, so its feedback shows at once.
			if (getNumAnswered() == questions.size()) {
				showStart();
				return;
			}
			// on to the next unanswered question
			while (answers.containsKey(questions.get(pos).getId()))
				pos = (pos + 1) % questions.size();
		}
		showQuestion();
	}

	/**
	 * Counts only ids in this session's list, so answers to questions dropped from the exam are
	 * left out.
	 */
	private int getNumAnswered() {
		int n = 0;
		for (Question q : questions)
			if (answers.containsKey(q.getId()))
				n++;
		return n;
	}

	@Override
	public void onBackPressed() {
		// Back from a question returns to the start page instead of leaving the activity.
		if (instId != null)
			showStart();
		else
			super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

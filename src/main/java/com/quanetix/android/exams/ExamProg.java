package com.quanetix.android.exams;

/**
 * Study and test progress of one exam, in percent (0-100).
 */
public class ExamProg {
	private float studyPercent;
	private float testPercent;

	public ExamProg(float studyPercent, float testPercent) {
		this.studyPercent = studyPercent;
		this.testPercent = testPercent;
	}

	public float getStudyPercent() {
		return studyPercent;
	}

	public float getTestPerent() {
		return testPercent;
	}
}

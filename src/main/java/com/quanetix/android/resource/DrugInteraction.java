package com.quanetix.android.resource;

/** One interaction between two drugs: their names, the interaction record's code and its significance level. */
public class DrugInteraction {
	private final String drugAName;
	private final String drugBName;
	private final int code;
	private final int signif;

	public DrugInteraction(String drugAName, String drugBName, int code, int signif) {
		this.drugAName = drugAName;
		this.drugBName = drugBName;
		this.code = code;
		this.signif = signif;
	}

	public String getDrugAName() {
		return drugAName;
	}

	public String getDrugBName() {
		return drugBName;
	}

	public int getCode() {
		return code;
	}

	public int getSignif() {
		return signif;
	}
}

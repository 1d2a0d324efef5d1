package com.quanetix.android.dif;

/**
 * A generic contained in several selected drugs (the adapter finds those drugs by the id).
 */
public class DuplicateDrugsItem {
	private int drugId;
	private String genericName;

	public DuplicateDrugsItem(int drugId, String genericName, String drugName) {
		this.drugId = drugId;
		this.genericName = genericName;
	}

	public void addDrug(String drugName) {
	}

	public int getDrugId() {
		return drugId;
	}

	public String getGenericName() {
		return genericName;
	}

	public boolean contains(Integer drugId) {
		return this.drugId == drugId;
	}
}

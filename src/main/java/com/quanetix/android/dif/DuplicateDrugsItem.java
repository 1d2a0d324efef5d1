package com.quanetix.android.dif;

import java.util.ArrayList;

/**
 * A generic contained in several selected drugs, with the names of those drugs.
 */
public class DuplicateDrugsItem {
	private int drugId;
	private String genericName;
	private ArrayList<String> drugNames = new ArrayList<String>();

	public DuplicateDrugsItem(int drugId, String genericName, String drugName) {
		this.drugId = drugId;
		this.genericName = genericName;
		drugNames.add(drugName);
	}

	public void addDrug(String drugName) {
		if (!drugNames.contains(drugName))
			drugNames.add(drugName);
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

package com.quanetix.android.dif;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * A drug name with the drug ids it stands for, each mapped to its generic name. A drug read from
 * the id table has one id; a selected drug collects every id of its name (DIFSelectedDB).
 */
public class Drug {
	private String name;
	private TreeMap<Integer, String> drugs = new TreeMap<Integer, String>();

	public Drug(int drugId, String name, String genericName) {
		this.name = name;
		drugs.put(drugId, genericName);
	}

	public int getId() {
		return drugs.firstKey();
	}

	public String getName() {
		return name;
	}

	public Map<Integer, String> getDrugs() {
		return drugs;
	}

	public boolean contains(int drugId) {
		return drugs.containsKey(drugId);
	}

	public ArrayList<String> getDrugIdsAsArrayList() {
		ArrayList<String> ids = new ArrayList<String>();
		for (Integer id : drugs.keySet())
			ids.add(id.toString());
		return ids;
	}

	@Override
	public String toString() {
		return name;
	}
}

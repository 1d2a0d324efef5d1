package com.quanetix.android.dif;

import android.content.Context;

import com.quanetix.android.UBActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * The user's current drug selection, kept for the life of the process. The state is static, so
 * every instance (DIFDB and the adapters create their own with new) sees the same selection.
 * Each selected drug is one name holding all the drug ids of that name, each with its generic.
 */
public class DIFSelectedDB {
	private static final ArrayList<Drug> selected = new ArrayList<Drug>();
	private static DIFSelectedDB instance = null;

	public static DIFSelectedDB getInstance(Context context) {
		if (instance == null)
			instance = new DIFSelectedDB();
		return instance;
	}

	private static Drug find(String name) {
		for (Drug d : selected)
			if (d.getName().equals(name))
				return d;
		return null;
	}

	/** Merges the drug's ids into the selected drug of the same name; ids without a generic get theirs from DIFDB. */
	public void addDrug(Drug d) {
		Drug sel = find(d.getName());
		if (sel == null) {
			sel = new Drug(d.getId(), d.getName(), "");
			sel.getDrugs().clear();
			selected.add(sel);
		}
		for (Map.Entry<Integer, String> e : d.getDrugs().entrySet()) {
			String generic = e.getValue();
			if (generic == null || generic.equals(""))
				generic = DIFDB.getInstance(UBActivity.getmContext()).getGenericName(new Drug(e.getKey(), d.getName(), ""));
			sel.getDrugs().put(e.getKey(), generic.equals("") ? d.getName() : generic);
		}
	}

	public void removeDrug(Drug d) {
		Drug sel = find(d.getName());
		if (sel != null)
			selected.remove(sel);
	}

	public boolean isSelected(Drug d) {
		return find(d.getName()) != null;
	}

	public void removeAllDrugs() {
		selected.clear();
	}

	public int size() {
		return selected.size();
	}

	public ArrayList<Drug> getSelectedDrugs(Context context) {
		return new ArrayList<Drug>(selected);
	}

	public ArrayList<String> getSelectedDrugCodes(Context context) {
		ArrayList<String> codes = new ArrayList<String>();
		for (Drug d : selected)
			for (String id : d.getDrugIdsAsArrayList())
				if (!codes.contains(id))
					codes.add(id);
		return codes;
	}

	/** The selected drugs keyed by name (the flag makes no difference to the result). */
	public HashMap<String, Drug> getSelectedDrugItems(Context context, boolean unused) {
		HashMap<String, Drug> items = new HashMap<String, Drug>();
		for (Drug d : selected)
			items.put(d.getName(), d);
		return items;
	}

	public ArrayList<Drug> getSelectedDrugsById(int drugId) {
		ArrayList<Drug> result = new ArrayList<Drug>();
		for (Drug d : selected)
			if (d.contains(drugId))
				result.add(d);
		return result;
	}

	/** Generics held by several selected drugs; with a drug given, only over that drug's ids. */
	public ArrayList<DuplicateDrugsItem> getDuplicates(Drug drug) {
		Context c = UBActivity.getmContext();
		ArrayList<String> codes = drug == null ? getSelectedDrugCodes(c) : drug.getDrugIdsAsArrayList();
		return DIFDB.getInstance(c).getDuplicates(codes, getSelectedDrugItems(c, false));
	}

	/** "(generic, generic)" of the selected drug, leaving out a generic equal to the name itself. */
	public String getAllGenerics(Drug d) {
		Drug sel = find(d.getName());
		LinkedHashSet<String> generics = new LinkedHashSet<String>();
		for (String g : (sel == null ? d : sel).getDrugs().values())
			if (g != null && !g.equals("") && !g.equalsIgnoreCase(d.getName()))
				generics.add(g);
		if (generics.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder("(");
		for (String g : generics)
			sb.append(sb.length() > 1 ? ", " : "").append(g);
		return sb.append(")").toString();
	}

	public boolean genericExists(Drug d, String genericName) {
		Drug sel = find(d.getName());
		return sel != null && sel.getDrugs().containsValue(genericName);
	}

	/** A copy of the interaction row with each side's generic taken from the selected drug of that side's name. */
	public ArrayList<DrugInteractionItem> setGenerics(DrugInteractionItem dii) {
		ArrayList<DrugInteractionItem> result = new ArrayList<DrugInteractionItem>();
		Drug a = find(dii.getDrugNameA());
		Drug b = find(dii.getDrugNameB());
		if (a == null || b == null)
			return result;
		DrugInteractionItem item = dii.clone();
		item.setDrugaGeneric(a.getDrugs().get(dii.getDrugA()));
		item.setDrugbGeneric(b.getDrugs().get(dii.getDrugB()));
		result.add(item);
		return result;
	}
}

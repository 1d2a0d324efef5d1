package com.quanetix.android.dif;

import java.util.Map;
import java.util.TreeMap;

/**
 * An additive effect shared by several drugs: the drug ids (with generic names, in id order) and
 * the effect texts for one drug and for the combination.
 */
public class EffectItem {
	private String singleEffect;
	private String effect;
	private boolean isSingleEffect = false;
	private TreeMap<Integer, String> drugs = new TreeMap<Integer, String>();

	public EffectItem(Integer effectId, String singleEffect, String effect, Integer drugId, String drugName) {
		this.singleEffect = singleEffect;
		this.effect = effect;
		drugs.put(drugId, drugName);
	}

	public void addDrug(Integer drugId, String genericName) {
		drugs.put(drugId, genericName);
	}

	public Map<Integer, String> getDrugs() {
		return drugs;
	}

	public int size() {
		return drugs.size();
	}

	public boolean contains(Integer drugId) {
		return drugs.containsKey(drugId);
	}

	public String getEffect() {
		return effect;
	}

	public String getSingleEffect() {
		return singleEffect;
	}

	public boolean getIsSingleEffect() {
		return isSingleEffect;
	}

	public void setIsSingleEffect(boolean isSingleEffect) {
		this.isSingleEffect = isSingleEffect;
	}
}

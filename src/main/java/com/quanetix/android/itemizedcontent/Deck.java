/*
 * Builds a category's flash-card decks by parsing a resource blob as UTF-8 JSON. It then merges in
 * which cards are marked known, from a local SQLite table keyed by resource id, deck id and card
 * id. getDecks parses every deck and calls loadProgress on each before returning. setKnown and
 * resetProgress update the in-memory card flags and the table together, opening and closing the
 * database on each call.
 */
package com.quanetix.android.itemizedcontent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * A flash-card deck of a GraspCategory. The decks of a category are the JSON blob of its "FCD"
 * resource: [{"id":1,"title":"...","cards":[{"id":1,"front":"...","back":"..."},...]},...].
 * Which cards the user knows is kept in grasp.db in the data directory.
 */
public class Deck {
	private static final String TAG = "Deck";
	private static final String DBNAME = "grasp.db";

	public static class Card {
		private int id;
		private String front;
		private String back;
		private boolean known;

		public String getFront() { return front; }
		public String getBack() { return back; }
		public boolean isKnown() { return known; }
	}

	private int resId;
	private int id;
	private String title;
	private ArrayList<Card> cards = new ArrayList<Card>();

	public static ArrayList<Deck> getDecks(Context context, GraspCategory cat) {
		ArrayList<Deck> decks = new ArrayList<Deck>();
		ResourceDB rdb = ResourceDB.getResourceDB(context);
		// A resource id of -1 on the category means none is set, so the resource of type FCD is
		// looked up instead.
		ResourceRec rr = cat.getResId() != -1 ? rdb.getResourceByID(context, cat.getResId()) : rdb.getResourceByType(context, "FCD");
		if (rr == null || rr.getBlob() == null)
			return decks;
		try {
			// A malformed deck or card ends parsing there: decks already added are still returned
			// and the one being built is dropped, because the catches only log.
			JSONArray ja = new JSONArray(new String(rr.getBlob(), "UTF-8"));
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jd = ja.getJSONObject(i);
				Deck d = new Deck();
				// Each deck keeps its resource's id, so its progress rows stay apart from decks of
				// other resources that reuse the same deck and card ids.
				d.resId = rr.getIDasInt();
				d.id = jd.getInt("id");
				d.title = jd.getString("title");
				JSONArray jc = jd.getJSONArray("cards");
				for (int j = 0; j < jc.length(); j++) {
					Card c = new Card();
					c.id = jc.getJSONObject(j).getInt("id");
					c.front = jc.getJSONObject(j).getString("front");
					c.back = jc.getJSONObject(j).getString("back");
					d.cards.add(c);
				}
				d.loadProgress(context);
				decks.add(d);
			}
		} catch (JSONException e) {
			Log.e(TAG, "getDecks: " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "getDecks: " + e.getMessage());
		}
		return decks;
	}

	public static Deck getDeckFromDB(UBActivity a, GraspCategory cat, int deckId) {
		// Each lookup reparses the whole blob and reloads progress for every deck; returns null
		// when no deck has that id.
		for (Deck d : getDecks(a, cat))
			if (d.id == deckId)
				return d;
		return null;
	}

	public int getID() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public ArrayList<Card> getCards() {
		return cards;
	}

	public int getNumCards() {
		return cards.size();
	}

	public int getNumKnown() {
		int n = 0;
		for (Card c : cards)
			if (c.known)
				n++;
		return n;
	}

	private static SQLiteDatabase openDB(Context context) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(UBActivity.getDataDir(context) + DBNAME, null);
		// The table is created on first use; the composite primary key allows at most one row per
		// card, which setKnown relies on.
		db.execSQL("CREATE TABLE IF NOT EXISTS known (res_id INTEGER, deck_id INTEGER, card_id INTEGER, PRIMARY KEY (res_id, deck_id, card_id))");
		return db;
	}

	private void loadProgress(Context context) {
		SQLiteDatabase db = openDB(context);
		Cursor c = db.rawQuery("SELECT card_id FROM known WHERE res_id=? AND deck_id=?", new String[] { "" + resId, "" + id });
		ArrayList<Integer> known = new ArrayList<Integer>();
		while (c.moveToNext())
			known.add(c.getInt(0));
		c.close();
		db.close();
		// A card is known only if its id came back for this resource and deck; with no rows, every
		// card starts unknown.
		for (Card card : cards)
			card.known = known.contains(card.id);
	}

	public void setKnown(Context context, Card card, boolean known) {
		card.known = known;
		SQLiteDatabase db = openDB(context);
		if (known) {
			ContentValues cv = new ContentValues();
			cv.put("res_id", resId);
			cv.put("deck_id", id);
			cv.put("card_id", card.id);
			// CONFLICT_IGNORE makes marking an already-known card a no-op instead of a constraint
			// error.
			db.insertWithOnConflict("known", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		} else
			db.delete("known", "res_id=? AND deck_id=? AND card_id=?", new String[] { "" + resId, "" + id, "" + card.id });
		db.close();
	}

	public void resetProgress(Context context) {
		for (Card card : cards)
			card.known = false;
		SQLiteDatabase db = openDB(context);
		// Deletes only this deck's rows; other decks of the same resource keep their progress.
		db.delete("known", "res_id=? AND deck_id=?", new String[] { "" + resId, "" + id });
		db.close();
	}
}

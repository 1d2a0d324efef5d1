/*
 * Supplies the rows of the search field's suggestion list. setResults swaps in the word list.
 * setEditText links the field whose current text getView reads at draw time to pick the bold
 * prefix. getView reads editText without a null check, so setEditText must be called before any
 * row is drawn. setResults does not notify observers, so the caller triggers the refresh.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quanetix.android.search.SuggestedWord;

import java.util.ArrayList;

/**
 * Full-text word suggestions for the search field. The typed text that a suggestion starts with
 * is shown in bold; rows that cannot be picked (e.g. "no results") are grey.
 */
public class SuggestionsListModel extends ListModel
{
	private Activity activity;
	private EditText editText = null;
	private ArrayList<SuggestedWord> results = new ArrayList<SuggestedWord>();

	public SuggestionsListModel(Activity activity)
	{
		this.activity = activity;
	}

	public void setEditText(EditText editText)
	{
		this.editText = editText;
	}

	public void setResults(ArrayList<SuggestedWord> results)
	{
		this.results = results;
	}

	@Override
	public int getCount()
	{
		return results.size();
	}

	@Override
	public Object getItem(int position)
	{
		return results.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView tv = (convertView != null) ? (TextView) convertView
				: (TextView) activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
		SuggestedWord sw = results.get(position);
		String word = sw.getWord();
		SpannableString ss = new SpannableString(word);
		String typed = editText.getText().toString();
		// The match ignores case, but the span covers the first typed.length() characters of the
		// word as shown. For example, typed "asp" on "Aspirin" bolds "Asp". Empty text bolds
		// nothing.
		if (typed.length() > 0 && word.toLowerCase().startsWith(typed.toLowerCase()))
			ss.setSpan(new StyleSpan(Typeface.BOLD), 0, typed.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ss);
		// The colour is set on every call because rows are recycled.
		tv.setTextColor(sw.isClickable() ? Color.BLACK : Color.GRAY);
		return tv;
	}
}

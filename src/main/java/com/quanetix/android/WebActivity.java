package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.category.Category;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.JournalCategory;

/**
 * The phone form of the web dialog: shows the page at extra url. A page ends it with a link to
 * "ubapp:close", or to "ubapp:deck/<id>" for a flashcard deck it changed. On leaving, the caller is
 * told to reload what the page may have changed: the journals or decks of extra category, or, with
 * no category, the account's content (sync_check).
 */
public class WebActivity extends UBActivity {

	private static final String CMD_PREFIX = "ubapp:";
	private WebView webView;
	private Category category;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra(IntentExtraField.url.name());
		category = getIntent().getParcelableExtra(IntentExtraField.category.name());
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(CMD_PREFIX)) {
					return false;
				}
				String cmd = url.substring(CMD_PREFIX.length());
				int deckId = -1;
				if (cmd.startsWith("deck/")) {
					try {
						deckId = Integer.parseInt(cmd.substring(5));
					} catch (NumberFormatException e) {
					}
				}
				done(deckId);
				return true;
			}
		});
		setContentView(webView);
		setTitle(R.string.web_activity_title);
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			done(-1);
		}
	}

	private void done(int deckId) {
		Intent i = new Intent();
		if (deckId != -1) {
			i.putExtra(IntentExtraField.deck_id.name(), deckId);
		} else if (category instanceof JournalCategory) {
			i.putExtra(IntentExtraField.update_journals_from_web.name(), true);
		} else if (category instanceof GraspCategory) {
			i.putExtra(IntentExtraField.update_decks_from_web.name(), true);
		} else if (category == null) {
			i.putExtra(IntentExtraField.sync_check.name(), true);
		}
		setResult(1, i);
		finish();
	}
}

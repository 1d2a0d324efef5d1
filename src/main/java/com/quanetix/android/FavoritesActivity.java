package com.quanetix.android;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.model.SavablesFragmentPagerAdapter;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.savables.Savable;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.FavsAndHistoryView;
import com.quanetix.android.view.FavsAndHistoryView.ViewAllClickType;

/**
 * Phone screen of the favorites, [notes] and recent lists: a ViewPager of the savables fragments,
 * opened on the tab given by favorites_or_history_or_notes (a ViewAllClickType ordinal).
 */
public class FavoritesActivity extends UBActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getFavoritesString(this));
		setContentView(R.layout.favorites_activity_ll);

		ViewAllClickType vact = ViewAllClickType.values()[getIntent().getIntExtra(
				IntentExtraField.favorites_or_history_or_notes.name(), 0)];
		SavablesFragmentPagerAdapter adapter = new SavablesFragmentPagerAdapter(getFragmentManager(), this);
		ViewPager pager = (ViewPager) findViewById(R.id.favorites_pager);
		// The fragments take UBActivity.getmContext() as their activity, so all pages are built
		// now, while this is the newest activity.
		pager.setOffscreenPageLimit(adapter.getCount());
		pager.setAdapter(adapter);
		// tab order is Favorites, [Notes], Recent: pick the tab by its title
		String title = getString(vact == ViewAllClickType.notes ? R.string.notes_category_title
				: vact == ViewAllClickType.history ? R.string.recent : R.string.favorites);
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getPageTitle(i).toString().trim().equals(title))
				pager.setCurrentItem(i);
	}

	@Override
	public void onResume() {
		super.onResume();
		googleAnalytics("favorites_view", "", getClass().getSimpleName(), "");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (isFinishing())
			return;
		// a record seen or (un)favorited meanwhile: reload the lists
		for (Fragment f : getFragmentManager().getFragments())
			if (f instanceof Savable && f.getView() != null)
				((Savable) f).initialize(null, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Long-press handler of a favorites list: msg.obj is the FavMedRecord to remove after asking.
	 * The list is refreshed, then postHandler (if any) gets the same FavMedRecord.
	 */
	public static Handler getFavPopupDialogHandler(final UBActivity activity,
			final FavsAndHistoryView fahfv, final Handler postHandler) {
		return new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				final FavMedRecord rec = (FavMedRecord) msg.obj;
				if (rec != null && (rec.getRecord() != null || rec.getMedlineSavable() != null)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(activity.getString(R.string.remove_favorite_msg_1) + rec.getTitle()
							+ activity.getString(PropsLoader.getCreatorId(activity).equals("CQfd")
									? R.string.remove_favorite_msg_2_cqfd : R.string.remove_favorite_msg_2_default));
					builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (rec.getRecord() != null) {
								new FavoritesDB(activity).removeRecord(rec.getRecord());
							} else {
								MedlineDBSavable m = rec.getMedlineSavable();
								MedlineDB.getDB(activity).deleteSavable(m.getSavableType(), m.getKeyString(), true);
							}
							fahfv.initialize(activity, null, true);
							if (postHandler != null) {
								Message m = new Message();
								m.obj = rec;
								postHandler.sendMessage(m);
							}
						}
					});
					builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
				return false;
			}
		});
	}
}

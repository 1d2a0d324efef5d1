/*
 * Shows one content image in a zoomable WebView, chosen by a three-string array passed in the
 * launching intent. The second string must parse as an integer resource bundle id, and that bundle
 * builds the image from all three strings. The WebView then gets either an HTML page wrapping the
 * image's file path or an error page.
 */
package com.quanetix.android;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quanetix.android.images.ContentImage;
import com.quanetix.android.resource.ResourceBundle;

public class ImageActivity extends UBActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setContentView(getTabMode() ? R.layout.image_view_ll_tab : R.layout.image_view_ll);
		Bundle b = getIntent().getExtras();
		
		String[] imgLinkInfo = b.getStringArray(IntentExtraField.image_link_info.name());

		// Handed to createImage and then to getImageErrorMessage, so any reason recorded while
		// building the image reaches the error page.
		StringBuilder reasonForNullImage = new StringBuilder();
		String imgResBundleIdStr = imgLinkInfo[1];
		int imgResBundleId;
		try {
			imgResBundleId = Integer.parseInt(imgResBundleIdStr);
		} catch(NumberFormatException nfe) {
			String linkInfoString = "";
			for(String s : imgLinkInfo)
				linkInfoString += "[" + s + "]"; 
			Log.e("ub", "ImageActivity: could not display image: " + linkInfoString);
			return;
		}
		ResourceBundle rb = ResourceBundle.getResourceBundle(this, imgResBundleId);
		ContentImage ci = rb.createImage(this, imgLinkInfo[0], imgResBundleIdStr, imgLinkInfo[2], reasonForNullImage);

		WebView wv = (WebView) findViewById(R.id.wv);
		
		wv.getSettings().setBuiltInZoomControls(true);
		
		if(ci == null) {
			wv.loadDataWithBaseURL("img:notfound", ResourceBundle.getImageErrorMessage(imgLinkInfo, reasonForNullImage), "text/html", "utf-8", null);
		} else {
			String imgPath = ci.getFullFileName(this);
			// The base URL joins the second and third strings, so {x, "12", "b"} gives "img:12-b".
			wv.loadDataWithBaseURL("img:" + imgLinkInfo[1] + "-" + imgLinkInfo[2], "<html><body><img src=\"" + imgPath + "\"></body></html>", "text/html", "utf-8", null);
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchItem.setVisible(false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes; ids inside the MenuType ordinal range go to the superclass; any other id is
		// consumed with true.
		boolean result = true;
		
		int itemId = item.getItemId();
		
		if(itemId == android.R.id.home) {
			finish();
		} else if(
				itemId >= 0 && 
				itemId < MenuType.values().length && 
				MenuType.values()[itemId] != null) {
			result = super.onOptionsItemSelected(item);
		} else 
			result = true;
		
		return result;
	}
	
}

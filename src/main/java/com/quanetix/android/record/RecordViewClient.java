package com.quanetix.android.record;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.MedlineActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.MedlineResultsFlipper;
import com.quanetix.android.medline.MedlineWebView;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.notes.Note;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.RecordView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

public class RecordViewClient extends WebViewClient {
	public static final String TAG = "RecordViewClient";
	
    private static final String FLAG_IS_AUDIO = "a";
    private static final String FLAG_IS_VIDEO = "v";

	public static final String NOTE_PREFIX = "ubnote:";
	public static final String UBJS_PREFIX = "ubjs:";
	public static final String COPY_PREFIX = "ubcopy:";
	public static final String FTS_PREFIX = "fts:";
	public static final String SECTIONS_INDEX_PREFIX = "sectionindex";
	public static final String GLIMPSE_PREFIX = "ubglimpse:";
	public static final String SEARCH_DB_PREFIX = "searchdb:";
	
	public enum CallbackType
	{
		note_edit,
		new_rec,
		new_section,
		navigation,
		loading_finished,
		close_dialog,
	}
	
	private Record curRec = null;
	
	// A Record Activity needs to support the following links.
	// note_edit - link for clicking on a note in the record
	private HashMap<CallbackType, Handler> handlers = new HashMap<CallbackType, Handler>();

	private UBActivity activity;
	private MedlineCategory mc;
	
	
	public RecordViewClient(UBActivity activity, HashMap<CallbackType, Handler> handlers)
	{
		this.activity = activity;
		this.handlers = handlers;
		
		mc = new MedlineCategory(activity); 
	}
	
	public void setCurrentRecord(Record r)
	{		
		curRec = r;
	}
	
	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale)
	{
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView wv, final String url1)
	{
		String url = url1.replace("batman:", "");
		final Bundle b = new Bundle();
		boolean callNavHandler = false;
		
		Log.i("ub", "url: " + url);
		
		// if we have a med line button, and this is a medlineurl
		// show the dialog
		// pass in the category query with the call to show the web dialogue.
		if(mc.getResId()!= -1 && MedlineCategory.isMedlineUrl(url))
		{
			final String pmid = MedlineCategory.getPMIDFromUrl(url);

			if(pmid != null)
			{
				MedlineWebView.getCitationTitleFromJSONGivenPMID(
						activity, mc, pmid, new Handler(new Handler.Callback(){
					public boolean handleMessage(Message msg) {
						String title = (String)msg.obj;
						
						// we have the title
						// fake a viewcit link
						b.putString(RecordView.BundleKey.MEDLINE_LINK.name(), 
								"viewcit://?id=" + pmid + "&title=" + title);
						Handler navigationHandler = handlers.get(CallbackType.navigation);
                        if (navigationHandler != null)
                        {
                            Message msg2 = new Message();
                            msg2.setData(b);
                            navigationHandler.sendMessage(msg2);
                        }
						
						return false;
					}
				}));
			}
			
			return true;
		}
		else if(mc.getResId() == -1 && MedlineCategory.isMedlineUrl(url))
		{
			// hide navigation in the dialog
			Handler navigationHandler = handlers.get(CallbackType.navigation);
			mc.setHideNav(true);
			
			if (url.startsWith("viewdb://"))
		    {
				// convert link if it is a viewdb url
		        url = MedlineCategory.convertViewDBUrlToHttpNew( 
		        		PropsLoader.getProperties(activity).getBaseUrl(activity),
		        		url);
		    }
			
			MedlineResultsFlipper.showWebDialog(url, activity, mc, navigationHandler);
			return true;
		}
		else if (Billing.isBuyUrl(url))
		{
			final String productIdFromUrl = Billing.getProductIdFromCatalogButton(url);
			
			Log.i("RecordViewClient", "productIdFromUrl: [" + productIdFromUrl + "]");
			
			Billing.getInAppActions(activity, new Handler(new Handler.Callback() {		public boolean handleMessage(Message msg)
			{
				Bundle bundle = msg.getData();

				int resultCode = msg.arg1;
				String m = "";

				// check for error codes
				if (resultCode == 1)
				{
					m = activity.getString(R.string.no_actions_message_unbound);
					UBActivity.showMessageDialog(activity, m, null);
				}
				else if (resultCode == 2)
				{
					m = activity.getString(R.string.no_actions_message_google);
					
					UBActivity.showMessageDialog(activity, m, null);
				}
				else 
				{
					// successful
					ArrayList<InAppAction> actionList = bundle.getParcelableArrayList("ACTION_LIST");

					if (actionList != null && actionList.size() > 0)
					{
						
						for(InAppAction iaa : actionList)
						{
							// -- pick the first purchase or catalog download
							Log.i("jjj", " RecordViewClient iaa: " + iaa.toString());
							if (iaa.getType() == InAppAction.InAppActionType.purchase ||
									iaa.getType() == InAppAction.InAppActionType.catalog)
							{

								if (iaa.getType() == InAppAction.InAppActionType.catalog
										&& !productIdFromUrl.equals(""))
								{
									iaa.setProductId(productIdFromUrl);
								}

								b.putParcelable(RecordView.BundleKey.BUY_ACTION.name(), iaa);
								
								Handler navigationHandler = handlers.get(RecordViewClient.CallbackType.navigation);
								
								
								if (navigationHandler != null)
								{
									Message msg2 = new Message();
									msg2.setData(b);
									navigationHandler.sendMessage(msg2);
								}
								return false;
							}
						}
					}
				}

				return false;
			}}));
		}
		else if (Note.isNoteUrl(url))
		{
			Uri uri = Uri.parse(url);
			
			String noteid = uri.getQueryParameter("noteid");
            
            b.putString(RecordView.BundleKey.NOTE_ID.name(), noteid);
            		         
            Handler notesHandler = handlers.get(CallbackType.note_edit);
            if (notesHandler != null)
            {
                Message msg2 = new Message();
                msg2.obj = noteid;
                msg2.setData(b);
                notesHandler.sendMessage(msg2);
            }
            return true;
		}
		else if (isUBJSUrl(url))
		{
			int ubjsLoc = url.lastIndexOf(UBJS_PREFIX) + UBJS_PREFIX.length();
			String jsFunctionToCall = url.substring(ubjsLoc);

			wv.loadUrl("javascript: alert('" + UBJS_PREFIX + "' + " + jsFunctionToCall + "());");
		}
		else if (isSearchDBUrl(url))
		{
			Uri uri = Uri.parse(url);
            MedlineDBSavable mdbs;
            try
            {
                mdbs = new SearchData(uri.getQuery().toString());
            }
            catch (ParseException e)
            {
                Log.e(TAG, e.getMessage());
                return true;
            }
            
            MedlineCategory mc = new MedlineCategory(activity);
   
            Intent intent = new Intent();
            intent.setClass(activity, MedlineActivity.class);
            intent.putExtra(UBActivity.IntentExtraField.category.name(), mc);
            intent.putExtra(UBActivity.IntentExtraField.search_data.name(), mdbs);
        

            activity.startActivityForResult(intent, 0);
            return true;
		}
		else
		{
			int hitTestResult = hitTest(activity, wv, url, b, true, true);
			
			// close any open dialog
			Handler dialogHandler = handlers.get(CallbackType.close_dialog);
			if (dialogHandler != null)
			{
				dialogHandler.sendMessage(new Message());
			}
			
			if (hitTestResult == 1)
			{
				callNavHandler = true;
			}
			else if (hitTestResult == 0)
			{
				
				// it's not a link or media, so process it as a in-record link string
				// process the link string
				// could be plain sec or sec#anchor or pmid# or pmid#anchor or bn_filecode
				
				if(url.startsWith("img:") || url.startsWith("cat:") || BundleImage.isProperImageUrl(url))
				{
				    String imageLinkInfo[] = BundleImage.processImageUrl(url);

				    if (imageLinkInfo != null && imageLinkInfo.length == 3)
				    {
				        b.putStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name(), imageLinkInfo);
				    }
				    
				    callNavHandler = true;
                }
				else
				{
    				String anchor = "";
    				if (url.contains("#") && !url.contains("#page"))
    				{
    					// has a fragment
    					// pull section and anchor
    					// return the anchor
    					anchor = RecordUrl.getAnchorFromURL(url);
    					url = RecordUrl.getRecordCodeFromURL(url);
    				}
    				
    				// if link to other record, get record from db
    				IndexRecord linkRec = new IndexRecord( new RecordUrl(url), null );
    				linkRec.setAnchor(anchor);
    				
    				// check to see if it's an exam record
    				if (linkRec.getType(activity) == 2)
    				{
    					Intent intent = new Intent();
    					intent.setClass(activity, ExamActivity.class);
    					intent.putExtra(UBActivity.IntentExtraField.record.name(), linkRec);
    					intent.putExtra(UBActivity.IntentExtraField.exam_link.name(), url);
    					activity.startActivityForResult(intent, 0);
    					return true;
    				}
    				
    				if (curRec == null)
    				{
    					// don't know what current record is, so assume it's an indexRecord
    					Record r = Record.createRecord(activity, url, null, null);
    					if (r != null)
    						linkToRecord(r);
    				}
    				else
    				{
    					if (curRec instanceof IndexRecord)
    					{
    						// either go to new record, or to section if it is in the same record
    						if (url.startsWith("#") || url.equals(""))
    						{
                                // only the section name is needed here;
                                // with an empty url, use the anchor as the section
    						    String sectionName = url;
    						    if (url.equals(""))
                                        sectionName = "#" + anchor;
                                linkToSection(sectionName);
    						}
    						else
    						{
                                //determine if linkRec pointed to the same record curRec is
                                //so don't load it again.
    						    IndexRecord ir = (IndexRecord)curRec;
    						    if (!ir.isSameAs(linkRec))
    							{
    								linkToRecord(linkRec);
    							}
    							else
    							{
                                    // same record, so only switch to the linked section
                                    linkToSection(linkRec.section);
    							}
    						}
    					}
    					else if (curRec instanceof Journal)
    					{
    						// return new article name
    						Journal j = (Journal)curRec;
    						
    						JournalArticle ja = j.getArticle(new RecordUrl(url).getToc());
    						linkToRecord(ja);
    					}
				    } // end else find section/bn_filecode for parsing and installing
                }
			} // end if not media
		} // end is not notes/js	
		
		if(callNavHandler)
		{
            Handler navigationHandler = handlers.get(CallbackType.navigation);
		
            if (navigationHandler != null)
            {
                Message msg = new Message();
                msg.setData(b);
                navigationHandler.sendMessage(msg);
            }
        }

		// always return true since always going to be in webview, not a browser
		return true;
	}
	
	@Override
	public void onPageFinished(WebView view, String url)
	{		
		Handler loadingFinishedHandler = handlers.get(CallbackType.loading_finished);
		if (loadingFinishedHandler != null)
			loadingFinishedHandler.sendMessage(new Message());
		super.onPageFinished(view, url);		
	}
	
	private void linkToRecord(Record linkRec)
	{
		Handler newRecHandler = handlers.get(CallbackType.new_rec);
		if (newRecHandler != null)
		{
			Message msg = new Message();
			msg.obj = linkRec;
			newRecHandler.sendMessage(msg);
		}
	}
	
	private void linkToSection(String section)
	{
		Handler newSectionHandler = handlers.get(CallbackType.new_section);
		if (newSectionHandler != null)
		{
			Message msg = new Message();			
			msg.obj = section;
			newSectionHandler.sendMessage(msg);
		}
	}
	
	// see if we have an audio file
	public static boolean isAudioFile(String urlString)
	{
		int len = urlString.length();
		String last8 = urlString.substring(len <= 8 ? 0 : len-8);
		last8 = last8.toLowerCase();
		
		return (last8.endsWith(".mp3") || last8.endsWith(".ogg") || last8.endsWith(".wav"));
	}
	
	
	// see if we have a video file
	public static boolean isVideoFile(String urlString)
	{
		int len = urlString.length();
		String last8 = urlString.substring(len <= 8 ? 0 : len-8);
		last8 = last8.toLowerCase();
		
		return (last8.endsWith(".avi") || last8.endsWith(".flv") || last8.endsWith(".mov") || 
				last8.endsWith(".mpeg") || last8.endsWith(".mpg")|| last8.endsWith(".mpe")|| 
						last8.endsWith(".mp4"));
	}	
	
	public static String getExtension(String urlString)
	{
		String s = "";
		try
		{
			s = urlString.substring(urlString.lastIndexOf("."));
		}
		catch(Exception e)
		{
			// no . in url
		}
		return s;
	}
	
	private static String extractMediaLink(String urlstring, StringBuilder returnFlags)
	{
		if (urlstring.contains("cmd=audio") || urlstring.contains("cmd=video"))
		{
            if (returnFlags != null)
            {
                returnFlags.append(urlstring.contains("cmd=audio") ? FLAG_IS_AUDIO : FLAG_IS_VIDEO);
            }
			// need to do an HTTP GET call and scrap out the result
			String html = PalmHelper.readUrl(null, urlstring);

			// if html is long, then something wrong
			if(html.length() >= 400)
				return null;

			int linkLoc = html.indexOf("href=\"");
			
			// if no link, then return null
			if (linkLoc == -1)
			{
				return null;
			}
			
			int lastLinkLoc = html.lastIndexOf("href=\"");
			
			// if more than one link, or the link is not closed, then return null
			// (note - because of the quotes, lastLinkLoc == linkLoc is ok)
			if (linkLoc < lastLinkLoc || html.indexOf("\">", linkLoc + 6) == -1)
				return null;
			else
			{
			    urlstring = html.substring(linkLoc + 6, html.indexOf("\">", linkLoc + 6));
			}
		}	
		else
		{
		    if (isAudioFile(urlstring) || isVideoFile(urlstring))
		    {
                if (returnFlags != null)
                {
                    returnFlags.append(isAudioFile(urlstring) ? FLAG_IS_AUDIO : FLAG_IS_VIDEO);
                }
		    }
		    else
		    {
		        urlstring = null;
		    }
		}
		
		return urlstring;
	}
	
	// hittest - returns -1 if nothing was handled (e.g. no connection)
	// returns 1 if it is a web, media, mail or phone link
	// returns 0 if content should be processed inline by the app
	public static int hitTest(UBActivity activity, WebView wv, String url, Bundle b, boolean wantToPlayMedia, 
			boolean convertViewDB) 
	{
		boolean hasConnectivity = true;
		int i = -1;
		
		WebView.HitTestResult htr = wv.getHitTestResult();
		
		hasConnectivity = connectivityCheck(activity);
		
        if (convertViewDB && url.startsWith("viewdb://"))
        {
        	// convert link if it is a viewdb url
            url = MedlineCategory.convertViewDBUrlToHttp( 
            		PropsLoader.getProperties(activity).getBaseUrl(activity),
                url);
        }
		
		// if the URL is a http link that may be media
		if (url.startsWith("http"))
		{
			// if no connectivity, then do standard connection problem
			if (!hasConnectivity)
				activity.showDialog(UBActivity.DialogType.no_connection.ordinal());
			else
			{
				StringBuilder returnFlags = new StringBuilder(); 
				String mediaLink = extractMediaLink(url, returnFlags);
				if (b != null && wantToPlayMedia && mediaLink != null)
				{
					b.putString(returnFlags.toString().equals(FLAG_IS_VIDEO) ? RecordView.BundleKey.VIDEO_MEDIA_URL.name()
							: RecordView.BundleKey.AUDIO_MEDIA_URL.name(), mediaLink);
				}
				else if (b != null)
				{
				    b.putString(UBUrl.useInternalBrowser(activity, url) ? RecordView.BundleKey.INTERNAL_WEB_LINK.name() : 
                                RecordView.BundleKey.WEB_LINK.name(), url);
				}
				i = 1;					
			}
		}
		else if (htr.getType() == WebView.HitTestResult.EMAIL_TYPE || url.startsWith("mailto:"))
		{
			if (!hasConnectivity)
				activity.showDialog(UBActivity.DialogType.no_connection.ordinal());
			else
			{
				if(b != null) b.putString(RecordView.BundleKey.MAILTO.name(), url);
				i = 1;
			}
		}
		else if (htr.getType() == WebView.HitTestResult.PHONE_TYPE)
		{
			if (!hasConnectivity)
				activity.showDialog(UBActivity.DialogType.no_connection.ordinal());
			else
			{
				if(b != null) b.putString(RecordView.BundleKey.PHONE.name(), url);
				i = 1;
			}
		}
		else
		{
			i = 0;
		}
		return i;
	}
	
	private boolean isUBJSUrl(String url)
	{
		return (url.startsWith(RecordViewClient.UBJS_PREFIX));
	}
	
	private boolean isSearchDBUrl(String url)
	{
		return (url.startsWith(RecordViewClient.SEARCH_DB_PREFIX));
	}
	
	private static boolean connectivityCheck(Activity activity)
	{
		// no network available
		return UBActivity.getConnectionType(activity) != -1;
	}
	
	public void addHandler(CallbackType ct, Handler handler)
	{
		handlers.put(ct, handler);
	}
}

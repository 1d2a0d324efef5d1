/*
 * Fetches in-app purchase offers from the app's web server, prices them through the in-app billing
 * service, starts purchase flows and reports purchase receipts back to the server. getInAppActions
 * builds a query URL, PalmHelper fetches the JSON off the calling thread and hands it to a
 * Handler, which sorts product ids into inapp and subs lists, prices them via getSkuDetails and
 * posts a Bundle of InAppAction objects to the caller. launchGooglePlay first fetches a nonce from
 * the purchase-service endpoint, builds a developer payload and starts the buy intent with request
 * code 1001. Callers must pass that activity result to doActivityResult, which hands the receipt
 * to callPurchaseService to post to the server and store the returned customer key.
 * queryPurchasedItems reuses callPurchaseService for a purchase already owned, and
 * productTypeMapCache is static state written by getAndroidTypes and read by
 * getGoogleTypeFromCache.
 */
package com.quanetix.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.HttpConnectivity;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Billing {
	/**
	 * Endpoint segment shared by launchGooglePlay, which calls it with gn=true to get a nonce, and
	 * callPurchaseService, which posts receipts to it.
	 */
	private static final String PURCHASE_SERVICE_API_NAME = "google_in_app_purchase_service";
	
	/**
	 * The enum name() strings are the Bundle keys under which getInAppActions posts the preview
	 * title and URL.
	 */
	public enum BundleKeys {
		PREVIEW_TITLE, PREVIEW_URL
	}
	
	/**
	 * These values are compared directly with the RESPONSE_CODE ints in billing service bundles
	 * and also serve as the status codes carried in Message.what or arg1 to callers' handlers.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0; // Success
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1; // User pressed back or canceled a dialog
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2; // Network connection is down
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3; // Billing API version is not supported for the type requested
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4; // Requested product is not available for purchase
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5; // Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or  properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6; // Fatal error during the API action
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; // Failure to purchase since item is already owned
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8; // Failure to consume since item is not owned
	
	public static final String TAG = "UB_BILLING";
		
	/**
	 * Static map from product id to type string, shared across calls; getAndroidTypes clears it
	 * and then replaces it, and getGoogleTypeFromCache reads it.
	 */
	public static HashMap<String, String> productTypeMapCache = new HashMap<String, String>();	
	
	/**
	 * Returns product id to formatted price for every product in the server JSON that the billing
	 * service priced. Ids are sorted into an inapp or a subs list by the shape of each entry, and
	 * each non-empty list is queried separately. A null activity or service yields an empty map,
	 * and a NullPointerException clears partial results; getInAppActions treats an empty map as
	 * service unavailable. JSONException is not caught here and propagates.
	 */
	private static HashMap<String,String> queryPricesFromGoogle(UBActivity activity, JSONArray ja) throws JSONException {
		Log.i(TAG, "queryPricesFromGoogle()");
		HashMap<String,String> idToPriceMap = new HashMap<String,String>();

		IInAppBillingService service = activity == null ? null : activity.getBillingService();
		if (service == null) {
			Log.e(TAG, "queryPricesFromGoogle, service is null");
			return idToPriceMap;
		}
		
		try {
			int n = ja.length();
	
			ArrayList<String> inappSkuList = new ArrayList<String>();
			ArrayList<String> subsSkuList = new ArrayList<String>();
			
			// Besides returning the map, this call resets productTypeMapCache; the returned map is
			// consulted only by the legacy product_id branch below.
			HashMap<String, String> productIdToTypeMap = Billing.getAndroidTypes(ja, PropsLoader.getCreatorId(activity));
			
			for (int i = 0; i < n; i++) {
				JSONObject jo = ja.getJSONObject(i);
				
				// A catalog entry lists several products, while any other entry describes a single
				// product with its own inv_type and product_id.
				if (jo.getString("type").equals("catalog")) {
					// new catalog json
					if (jo.has("android-product-list")) {
						JSONArray productArray = (JSONArray)jo.get("android-product-list");
						
						int len = productArray.length();
						for (int j = 0; j < len; j++) {
							JSONObject apaJO = productArray.getJSONObject(j);
							String product_id = apaJO.getString("product_id");
							String inv_type = apaJO.getString("inv_type");
							
							// Example: inv_type "subs", "INAPPSUB" or "INAPPADDON", in any letter
							// case, goes to the subs list; anything else, such as "inapp", goes to
							// the inapp list.
							if (inv_type.equalsIgnoreCase("subs") || inv_type.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPSUB.name())  
								||	inv_type.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPADDON.name())) {
								subsSkuList.add(product_id);
							} else {
								inappSkuList.add(product_id);
							}

						}
					} else if (jo.has("product_id")) {					
						// backwards compatibility for old catalog json
						JSONArray productId = (JSONArray)jo.get("product_id");
						// Legacy entries default to INAPPSUB, and because the test below ORs the
						// entry's invType with the per-product type, a subscription invType sends
						// every id of the entry to subs; for example invType INAPPSUB with
						// per-product type "inapp" still lands in subs.
						String invType = "INAPPSUB";
						if (jo.has("inv_type")) {
							invType = (String)jo.get("inv_type");
						}
										
						for (int t=0; t < productId.length(); t++) {
							String prod = productId.getString(t);
							String type = "";

							if (productIdToTypeMap.containsKey(prod)) {
								type = productIdToTypeMap.get(prod);
							}

							if (type.equalsIgnoreCase("subs") || invType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPSUB.name()) ||
									invType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPADDON.name())) {
								subsSkuList.add(prod);
							} else {
								inappSkuList.add(prod);
							}
						}
					} else {
						Log.e(TAG, "in_app_action json object has neither 'product_id' or 'android-product-list'");
					}
				} else {
					// get throws JSONException when inv_type is absent, which aborts the whole
					// pricing pass.
					String invType = (String)jo.get("inv_type");
					String productId = jo.getString("product_id");
					
					if (invType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPADDON.name()) || invType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPSUB.name())) {
						subsSkuList.add(productId);
					} else {
						inappSkuList.add(productId);
					}
				}
			}
			
			Log.i(TAG, "queryPricesFromGoogle, subsSkuList: " + subsSkuList.size());
			for (String sku : subsSkuList) {
				Log.i(TAG, " " + sku);
			}
			
			Log.i(TAG, "queryPricesFromGoogle, inappSkuList: " + inappSkuList.size());
			for (String sku : inappSkuList) {
				Log.i(TAG, " " + sku);
			}
			
			// The service takes one item type per request, so each list needs its own call; both
			// write into the same map, so a subs price overwrites an inapp price for the same id.
			if (inappSkuList.size() > 0) {
				queryPricesFromGoogle(activity, service, inappSkuList, "inapp", idToPriceMap);
			}
			if (subsSkuList.size() > 0) {
				queryPricesFromGoogle(activity, service, subsSkuList, "subs", idToPriceMap);
			}
		} catch (NullPointerException npe) {
			// Clearing here means partial prices are never returned after a NullPointerException.
			npe.printStackTrace();
			if (idToPriceMap != null) idToPriceMap.clear();
		}
		return idToPriceMap;
	}
	
	/**
	 * Asks the billing service (API version 3) for details of skuList under skuType and puts each
	 * DETAILS_LIST entry's productId and price into idToPriceMap. A RemoteException leaves
	 * skuDetails null, so nothing is added and only a log line records it. When DETAILS_LIST is
	 * missing, the RESPONSE_CODE is only logged, and the caller sees those products as unpriced.
	 */
	private static void queryPricesFromGoogle(Activity activity, IInAppBillingService service, 
			ArrayList<String> skuList, String skuType, HashMap<String,String> idToPriceMap) throws JSONException {
		
		Bundle querySkus = new Bundle();
		// ITEM_ID_LIST is the bundle key under which the service expects the requested ids.
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		
		Bundle skuDetails = null; 
		try {
			skuDetails = service.getSkuDetails(3, activity.getPackageName(), skuType, querySkus);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		Log.i(TAG, "pkgName: " + activity.getPackageName());
		Log.i(TAG, "type: " + skuType);
		Log.i(TAG, "querySkus: " + querySkus);
		
		if (skuDetails != null) {

			Set<String> keyset = skuDetails.keySet();
			Log.i(TAG, "skuDetails keySet:");
			for (String k : keyset) {
				Log.i(TAG, " " + k);
			}
			
			ArrayList<String> dList = skuDetails.getStringArrayList("DETAILS_LIST");
			if (dList != null) {
				Log.i(TAG, "details list size: " + dList.size());
				
				for (String d: dList) {
					Log.i(TAG, d);
					JSONObject jo = new JSONObject(d);
					// getString throws JSONException when productId or price is missing, which
					// stops this loop and propagates to the caller.
					idToPriceMap.put(jo.getString("productId"), jo.getString("price"));
				}
			} else {
				Log.e(TAG, "dlist is null");
				if (skuDetails.containsKey("RESPONSE_CODE")) {
					int response = skuDetails.getInt("RESPONSE_CODE");
					Log.e(TAG, "response code: " + response);
				}
			}
		} else {
			Log.e(TAG, "skuDetails is null");
		}
	}
	
	
	/**
	 * Runs asynchronously and returns at once: the server response arrives in pth, and the outcome
	 * is posted to postThreadHandler as a Message whose arg1 is the result code and whose data
	 * Bundle holds ACTION_LIST plus the two preview strings. pth uses the calling thread's Looper,
	 * so this must be called on a thread that has one.
	 */
	@SuppressWarnings("unchecked")
	public static void getInAppActions(final UBActivity activity, final Handler postThreadHandler) {
		
		final PropsLoader props = PropsLoader.getProperties(activity);
		
		final String customerKey = props.getCustomerKey();
		final boolean isSandbox = UBActivity.isSandbox(activity);
		Handler pth = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// result of web call from server, passed in by PalmHelper.getWebDataInThread
				String json = (String)msg.obj;

				// vars for sending to tab
				ArrayList<InAppAction> actions = new  ArrayList<InAppAction>();
				// Stays 0, meaning OK, unless a branch below records an error.
				int resultCode = 0;
				StringBuffer errorSB = new StringBuffer();
				String previewTitle = "";
				String previewURL = "";
				
				try {
					Log.i(TAG, "in-app-actions json: " + json);

					if (json != null) {
						JSONArray jsonArr = new JSONArray(json);

						HashMap<String, String> idToPriceMap = queryPricesFromGoogle(activity, jsonArr);

						// Preview fields come only from the first array element; an empty array
						// makes getJSONObject(0) throw, which is reported as service unavailable.
						JSONObject joPreview = jsonArr.getJSONObject(0);
						if (joPreview.has("preview_title")) {
							previewTitle = joPreview.getString("preview_title");
						}
						if (joPreview.has("preview_url")) {
							previewURL = joPreview.getString("preview_url");
						}

						// With no prices at all, no actions are built and service unavailable is
						// posted with an empty list.
						if (idToPriceMap.size() > 0) {
							int n = jsonArr.length();
							for (int i = 0; i < n; i++) {
								JSONObject jo = jsonArr.getJSONObject(i);

								// A catalog becomes one InAppAction whose URL carries a price
								// parameter for every product in it.
								if (jo.getString("type").equals("catalog")) {
									String productId = "";
									String price = "";
									String urlParams = "";
									JSONArray catalogArr = null;
									boolean isAndroidList = false;							 

									if (jo.has("android-product-list")) {
										catalogArr = (JSONArray)jo.get("android-product-list");
										isAndroidList = true;
									} else if (jo.has("product_id")) {
										catalogArr = (JSONArray)jo.get("product_id");
									} else {
										Log.e(TAG, "in_app_action json object has neither 'product_id' or 'android-product-list'");
									}	

									if (catalogArr != null) {
										for (int t=0; t < catalogArr.length(); t ++) {
											productId = catalogArr.getString(t);

											// android-product-list elements are objects, so the id
											// is taken from their product_id field; legacy
											// product_id arrays hold plain id strings.
											if (isAndroidList) {
												productId = ((JSONObject)catalogArr.get(t)).getString("product_id");
											}

											price = idToPriceMap.get(productId);
											Log.i(TAG, "productId: " + productId + ", price: " + price);

											if (price != null) {
												// Example: product a priced "0.99" and product b
												// unpriced give urlParams
												// "&price=a|0.99&price=b|-1234". The preview URL
												// gets only the priced products, and only when it is
												// non-empty.
												urlParams += "&price=" + productId + "|" + price;

												if (previewURL != null && previewURL.length() > 0) {
													previewURL += "&price=" + productId + "|" + price;
												}
											} else {
												// fake out if price = null,
												// so the webserver still gets a value for this product
												Log.e(TAG, "catalog price from Google is null, productId: " + productId);
												urlParams += "&price=" + productId + "|-1234";
											}
										}

										// productId and price here are those of the last product
										// in the loop; the full set reaches the action only
										// through urlParams.
										InAppAction iaa = new InAppAction(jo, productId, price, customerKey, isSandbox);
										iaa.appendToUrl(urlParams);
										iaa.setBuyButtonText(activity);
										
										actions.add(iaa);
									}
								} else {
									String productId = jo.getString("product_id");
									String price = idToPriceMap.get(productId);

									// One unpriced single-product entry stops the loop with
									// service unavailable, but actions built before it are still
									// posted from the finally block.
									if (price == null) {
										Log.e(TAG, "price from Google is null, productId: " + productId);
										resultCode = Billing.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
										break;
									}
									InAppAction iaa = new InAppAction(jo, productId, price, customerKey, isSandbox);
									iaa.setBuyButtonText(activity);

									actions.add(iaa);
								}
							}
						} else {
							Log.e(TAG, "Billing.getInAppActions() -> idToPriceMap from google is 0 sized");
							resultCode = Billing.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
						}
					} else {
						resultCode = Billing.BILLING_RESPONSE_RESULT_USER_CANCELED; // json is null
					}
				} catch (JSONException e) {
					resultCode = Billing.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
					e.printStackTrace();
				} finally {
					// Running in finally means the caller receives exactly one message whichever
					// branch ran, including after a JSONException.
					Log.i(TAG, "putting actions into parcelableArrayList");

					for (InAppAction iaa : actions) {
						Log.i(TAG, " " + iaa.toString());
					}
					
					Bundle b = new Bundle();
					Log.i(TAG, "resultCode: " + resultCode + ", num actions: " + actions.size());
					b.putParcelableArrayList("ACTION_LIST", actions);
					b.putString(BundleKeys.PREVIEW_TITLE.name(), previewTitle);
					b.putString(BundleKeys.PREVIEW_URL.name(), previewURL);
					Message msg2 = new Message();
					msg2.arg1 = resultCode;
					
					// obj is set only on failure.
					if (resultCode != BILLING_RESPONSE_RESULT_OK)
						msg2.obj = errorSB.toString();
					
					msg2.setData(b);
					postThreadHandler.sendMessage(msg2);
				}				
				
				// Returning false lets the Handler's own handleMessage run as well, which does
				// nothing for a plain Handler.
				return false;
			}
		});

		// start web call, UIThread -> PalmHelper -> Thread -> UIThread
		String url = props.getBaseUrl(activity) + "apis" + "/in_app_action?"
						+ "pid=" + UBActivity.getPartnerId(activity)
						+ "&cid=" + PropsLoader.getCreatorId(activity)
						+ "&pkg=" + activity.getPackageName()
						+ "&dk=46&v=2"
						+ (customerKey == null || customerKey.length() <= 0 ? "" : "&ck=" + customerKey)
						+ (isSandbox ? "&sb=true" : "");

		// ck is added only when a customer key exists and sb only in sandbox mode; the response
		// body is delivered to pth.
		Log.i(TAG, "get in app actions, url: " + url);
		PalmHelper.getWebDataInThread(activity, url, pth);
	}

	// queries Google Play for purchase-history
	public static void queryPurchasedItems(final UBActivity activity, final Handler postHandler) {
		// Looks up owned subs and inapp purchases and forwards the first purchase of the chosen
		// list to callPurchaseService as a RESULT_OK receipt. A missing service, a failed lookup
		// or a RemoteException posts what = service unavailable with a reason string in obj, and
		// no owned purchases posts an empty message with what = user canceled. A null postHandler
		// suppresses every message sent here.
		Log.i(TAG, "queryPurchasedItems()");
		
		IInAppBillingService service = activity.getBillingService();
		if (service == null) {
			Log.e(TAG, "queryPurchasedItems, service is null");
			
			if (postHandler != null) {
				Message msg = new Message();
				msg.what = Billing.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
				msg.obj = activity.getString(R.string.query_purchase_fail_reason_1);
				
				postHandler.sendMessage(msg);
			}
			return;
		}
		
		Bundle ownedItems = null;
		try {
			// get subs and inapp items
			Bundle ownedItemsSubs = service.getPurchases(3, activity.getPackageName(), ItemType.subs.name(), null);
			Bundle ownedItemsInapp = service.getPurchases(3, activity.getPackageName(), ItemType.inapp.name(), null);			
			// The inapp bundle is used by default and the subs bundle replaces it only when its
			// RESPONSE_CODE is OK and it holds at least one purchase; for example, one subs
			// purchase and two inapp purchases sends the subs purchase and ignores the inapp ones.
			ownedItems = ownedItemsInapp;
						
			if (ownedItemsSubs != null || ownedItemsInapp != null) {
				if (ownedItemsSubs != null) {
					if (ownedItemsSubs.getInt("RESPONSE_CODE") == Billing.BILLING_RESPONSE_RESULT_OK) {
						Log.i(TAG, "ownedSubsItem RESPONSE_CODE == 0");
						ArrayList<String> purchaseDataList = ownedItemsSubs.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						if (purchaseDataList.size() > 0) {
							ownedItems = ownedItemsSubs;
							Log.i(TAG, "ownedSubsItem NOT NULL");
						}
					}
				}   
			} else {
				ownedItems = null;
			}
			
			if (ownedItems != null) {
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == Billing.BILLING_RESPONSE_RESULT_OK) {
	
					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					
					Log.i(TAG, "response == 0");

					if (purchaseDataList != null && purchaseDataList.size() > 0) {
						// send first product purchased
						String purchaseData = purchaseDataList.get(0);
						// A missing signature list sends a null signature on to the server.
						String signature = signatureList == null ? null : signatureList.get(0);
						Log.i(TAG, "purchaseData: " + purchaseData + ", signature: " + signature);
						callPurchaseService(activity, Activity.RESULT_OK, 0, purchaseData, signature, postHandler);
					} else {
						if (postHandler != null) postHandler.sendEmptyMessage(Billing.BILLING_RESPONSE_RESULT_USER_CANCELED);
					}
		        } else {
		        	Log.i(TAG, "response: " + response);
		        	if (postHandler != null) {
		        		Message msg = new Message();
		        		msg.what = Billing.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
		        		msg.obj = activity.getString(R.string.query_purchase_fail_reason_2);
		        		
						postHandler.sendMessage(msg);
					}
				}
			} else {
				Log.e(TAG, "subs & inapp - ownedItems is null");
				if (postHandler != null) {
					Message msg = new Message();
					msg.what = Billing.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
					msg.obj = activity.getString(R.string.query_purchase_fail_reason_2);
					
					postHandler.sendMessage(msg);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(TAG, "queryPurchasedItems re: " + e);
			if (postHandler != null) {
        		Message msg = new Message();
        		msg.what = Billing.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
           		msg.obj = activity.getString(R.string.query_purchase_fail_reason_2);
           		
				postHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * A connection type of -1 shows the no-connection dialog and stops. Otherwise the nonce is
	 * fetched in a background thread and the handler below, running on the calling thread, builds
	 * the payload, checks billing support, requests a buy intent and starts it. Every exit inside
	 * the try block posts arg1 = result code to errorHandler, 0 on success; a null nonce returns
	 * before the try block, so errorHandler receives no message then.
	 */
	public static void launchGooglePlay(final UBActivity activity, final InAppAction action, final Handler errorHandler) {
		Log.i("TTT", "launch GPLAY");
		if (UBActivity.getConnectionType(activity) == -1) {
			UBActivity.getNoConnectionDialog(activity, null, true).show();
			return;
		}
		
		final PropsLoader props = PropsLoader.getProperties(activity);
		
		final Handler postThreadHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				String packageName = activity.getPackageName();
				// The response body of the gn=true request is used as the nonce.
				String nonce = (String)msg.obj;;
				// gathered from props
				String customerKey = props.getCustomerKey();			
							
				String payload = (String) null;
				String sku;
				String type;

				int resultCode = 0;

				if (nonce != null) {
					// Trimming removes surrounding whitespace from the response, so none of it
					// enters the payload. The payload below joins nonce, customer key and device
					// id with colons, for example nonce "n1", key "k2", device "d3" give
					// "n1:k2:d3".
					nonce = nonce.trim();
					String deviceId = UBActivity.getDeviceID(activity);
					// build payload
					payload = nonce + ":" + customerKey + ":" + deviceId;
				} else {
					// error
					return false;
				}

				try {
					IInAppBillingService service = activity.getBillingService();
					try {
						// Support for the action's Google type at API version 3 is checked before
						// a buy intent is requested.
						int response = service.isBillingSupported(3, packageName, action.getGoogleType());
						if (response != BILLING_RESPONSE_RESULT_OK) {
							resultCode = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
							return false;
						}
					} catch (RemoteException e1) {
						resultCode = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
						e1.printStackTrace();
						return false;
					}				

					Bundle buyIntentBundle = null;
					try {

						sku = action.getProductId();
						type = action.getGoogleType();					

						// request the buy intent, the payload is the last String param
						buyIntentBundle = service.getBuyIntent(3, packageName, sku, type, payload);

						Log.i(TAG, "getting buy intent:");
						Log.i(TAG, " pkg: " + packageName);
						Log.i(TAG, " prod id: " + sku);
						Log.i(TAG, " google type: " + type);
						// Only the first 30 characters of the payload are logged.
						Log.i(TAG, " payload: " + payload.substring(0, Math.min(payload.length(), 30)));

						Set<String> keyset = buyIntentBundle.keySet();
						Log.i(TAG, "buyIntentBundle keySet:");
						for (String k : keyset) {
							Log.i(TAG, "k: " + k);
							if (buyIntentBundle.get(k) != null)
								Log.i(TAG, "v: " + buyIntentBundle.get(k));
						}

						if (buyIntentBundle == null)
							return false;
					} catch (RemoteException e) {
						resultCode = BILLING_RESPONSE_RESULT_USER_CANCELED;
						e.printStackTrace();
						return false;
					}

					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					if (pendingIntent == null) {
						Log.e(TAG, "pending intent is null");
						resultCode = BILLING_RESPONSE_RESULT_USER_CANCELED;
						return false;
					}

					try {
						// 1001 must match the request code checked in doActivityResult, where the
						// purchase result comes back through the activity's onActivityResult.
						activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
								Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
					} catch (IntentSender.SendIntentException e) {
						resultCode = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
						e.printStackTrace();
					}
				} finally {
					// Posted from finally, so the early returns above also report their result
					// code to errorHandler.
					Message msg2 = new Message();
					msg2.arg1 = resultCode;
					errorHandler.sendMessage(msg2);
				}             
				return false;
			}
		});		
			
		// The gn=true query makes this endpoint return the nonce that the handler above reads from
		// msg.obj.
		String url = props.getBaseUrl(activity) + "apis" + "/" + PURCHASE_SERVICE_API_NAME + "?" + "gn=true";
		
		PalmHelper.getWebDataInThread(activity, url, postThreadHandler);
	}
	
	public static boolean doActivityResult(UBActivity activity, int requestCode, int resultCode, Intent data, Handler postHandler) {		
		// Returns true only for request code 1001 with non-null data when callPurchaseService
		// accepts a RESULT_OK result; any other request code or null data posts nothing and
		// returns false. RESPONSE_CODE defaults to 0 (OK) when the extra is absent.
		Log.i(TAG, "doActivityResult()");
		boolean hasPurchase = false;

		if (requestCode == 1001 && data != null) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			Log.i(TAG, " responseCode: " + responseCode);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			hasPurchase = callPurchaseService(activity, resultCode, responseCode, purchaseData, dataSignature, postHandler);
		}
		
		return hasPurchase;
	}
	
	private static boolean callPurchaseService(final UBActivity activity, int resultCode, int response, final String purchaseData, final String signature, 
			final Handler postHandler) {
		
		// With RESULT_OK, a new thread posts appID, purchase data and signature to the purchase
		// service, and true is returned without waiting; the server reply is handled by
		// postThreadHandler on the calling thread. Any other resultCode posts a failure message at
		// once and returns false, so postHandler must be non-null on that path.
		Log.i(TAG, "callPurchaseService()");
		boolean success = true; 
		
		if (resultCode == Activity.RESULT_OK) {
			final PropsLoader props = PropsLoader.getProperties(activity);

			final Handler postThreadHandler = new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					String json = (String)msg.obj;
					// A null response body posts nothing to postHandler.
					if (json == null) {
						Log.i(Billing.TAG, "json null");
					} else {
						int result = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
						json = json.trim();
						Log.i(Billing.TAG, "callPurchaseService json: " + json);
						Log.i(Billing.TAG, "callPurchaseService json length: " + json.length());

						try {
							JSONObject jsonObj = new JSONObject(json);
							// getString throws JSONException when customer_key, key_status or
							// activation_url is missing, and that path reports service
							// unavailable.
							String customerKey = jsonObj.getString("customer_key");
							if (customerKey == null) {
								Log.i(TAG, "customerKey null");
								result = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
								return false;
							}

							String keyStatus = jsonObj.getString("key_status");
							String activationUrl = jsonObj.getString("activation_url");

							props.setCustomerKey(activity, customerKey);
							// Only "inactive" and "active" change the preview status; other
							// key_status values leave it as it was.
							if (keyStatus.equalsIgnoreCase("inactive")) {
								props.setPreviewStatus(2);
							} else if (keyStatus.equalsIgnoreCase("active")) {
								props.setPreviewStatus(3);
							}

							if (activationUrl != null && activationUrl.length() > 0) {
								props.setProperty(PropsLoader.Property.PRE_KEY_ACTIVATE_URL, activationUrl);
							} else {
								// send activation enroller url
								String baseUrl = props.getBaseUrl(activity);
								// Fallback activation URL, for example base URL B and key K give B
								// + "apis/activate-account?akey=K".
								props.setProperty(PropsLoader.Property.PRE_KEY_ACTIVATE_URL, baseUrl + "apis/activate-account?akey=" + customerKey);
							}

							// recording of receipt complete, sync in last properties
							props.save(activity);
							// OK is reported only after the properties have been saved.
							result = BILLING_RESPONSE_RESULT_OK;
						} catch (JSONException e) {
							result = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;

							e.printStackTrace();
							Log.i(TAG, "JSONException: " + e.getMessage());
						} finally {
							// Running in finally reports the outcome even after a JSON error; obj
							// carries the reason text only for service unavailable.
							if (postHandler != null) {
								Message msg2 = new Message();
								msg2.what = result;
								if (result == BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE) {
									msg2.obj = activity.getString(R.string.query_purchase_fail_reason_3) 
											+ " An error may have occurred recording your purchase receipt from Google." +
											" Please try again later, or contact Sample Publisher. JSON: " + (json == null ? "is null" : json);
								}
								postHandler.sendMessage(msg2);
							}
						}
					}
					return false;
				}
			});

			/* webserver needs appID
			 * IN_APP_PURCHASE_DATA contains all info need by server to process
			 * IN_APP_DATA_SIGNATURE server will use to hash and compare
			 */
			String url = props.getBaseUrl(activity) + "apis" + "/" + PURCHASE_SERVICE_API_NAME + "?";
			String pkg = activity.getPackageName();

			// These pairs are sent as the POST fields that the server uses to verify the receipt.
			final HashMap<String, String> pairs = new HashMap<String, String>();
			pairs.put("appID", pkg);
			pairs.put("IN_APP_PURCHASE_DATA", purchaseData);
			pairs.put("IN_APP_DATA_SIGNATURE", signature);

			Thread th = new Thread(new Runnable() {
				public void run() {
					try {
						Log.i(TAG, "url: " + url);
						Log.i(TAG, "pairs: ");
						Set<String> names = pairs.keySet();
						for (String name : names) {
							String val = pairs.get(name);
							Log.i(TAG, " " + name + "=" + val);
						}
						String result = HttpConnectivity.httpPost(url, pairs);
						Message msg = new Message();
						msg.obj = result;
						postThreadHandler.sendMessage(msg);
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}
				}
			});
			th.start();
		} else {
			Message msg2 = new Message();
			// what defaults to service unavailable and becomes user canceled when the billing
			// response says so. Example: RESULT_CANCELED with response 1 posts what = 1 and no
			// obj, while resultCode 5 with response 6 posts what = 2 and an obj ending in "(result
			// code: 5)".
			msg2.what = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
			// result code other than OK, canceled or first user: report it with the failure reason
			if (resultCode != Activity.RESULT_CANCELED && resultCode != Activity.RESULT_FIRST_USER) {
				msg2.obj = activity.getString(R.string.query_purchase_fail_reason_4) + " (result code: " + resultCode + ")";
			}

			if (response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
				msg2.what = BILLING_RESPONSE_RESULT_USER_CANCELED;
			}
			postHandler.sendMessage(msg2); 
			
			success = false;
		}		
		
		return success;
	}
	
	// for getPurchases on the IInAppBillingService service
	private enum ItemType {
		/**
		 * Their name() strings, "inapp" and "subs", are passed as the item type to getPurchases.
		 */
		inapp, subs
	}
	
	public static boolean isBuyUrl(String url)  {
		return url.startsWith("iap://");
	}
	
	/**
	 * Returns the text after the last "db?", for example "x/db?abc" gives "abc"; with no "db?" it
	 * returns "".
	 */
	public static String getProductIdFromCatalogButton(String url) {
		String productId = "";
		if (url.contains("db?")) {
			productId = url.substring(url.lastIndexOf("db?") + "db?".length());
		}
		return productId;
	}
	
	/**
	 * Builds a product id to type map and caches it. For creator "ubjh" only the first element's
	 * legacy product_id array is read, with types taken from its space-separated inv_type and
	 * mapped through InAppAction.getInvTypeFromUBType; otherwise every element's
	 * android-product-list supplies inv_type as given. On JSONException the "ubjh" branch still
	 * caches its partial map, while the other branch returns its partial map and leaves the cache
	 * cleared.
	 */
	public static HashMap getAndroidTypes(JSONArray ja, String creatorId) {
        HashMap<String, String> productIdToType = new HashMap<String, String>();
        productTypeMapCache.clear();

        if (creatorId.equalsIgnoreCase("ubjh")) {
            try {
                JSONArray productIdList = (JSONArray) ja.getJSONObject(0).get("product_id");
                String invType = "INAPPSUB";
                if (ja.getJSONObject(0).has("inv_type")) {
                    invType = ja.getJSONObject(0).getString("inv_type");
                }
                // The split turns "INAPPSUB INAPP" into two entries; one entry applies to every
                // product, while several entries are matched to products by index.
                List<String> invTypeList = Arrays.asList(invType.split("\\s* \\s*"));

                int pidSize = productIdList.length();

                for (int i = 0; i < pidSize; i++) {
                    String productId = productIdList.getString(i);
                    if (invTypeList.size() == 1) {
                        invType = InAppAction.getInvTypeFromUBType(invTypeList.get(0));
                    } else {
                        invType = InAppAction.getInvTypeFromUBType(invTypeList.get(i));
                    }

                    productIdToType.put(productId, invType);
                }
            } catch (JSONException je) {
                Log.e(TAG, "Billing.getAndroidTypes() - " + je.getMessage());
            }
        } else {

            if (ja == null) {
                Log.i(TAG, "getAndroidTypes() - json is NULL");
                return productIdToType;
            }

            try {
                int len = ja.length();

                for (int i = 0; i < len; i++) {
                    // An element without android-product-list throws JSONException here, ending
                    // the scan at that element.
                    JSONArray androidProductArray = (JSONArray) ja.getJSONObject(i).get("android-product-list");
                    int apaLen = androidProductArray.length();
                    for (int x = 0; x < apaLen; x++) {
                        String product_id = androidProductArray.getJSONObject(x).getString("product_id");
                        String inv_type = androidProductArray.getJSONObject(x).getString("inv_type");

                        productIdToType.put(product_id, inv_type);
                    }
                }
            } catch (JSONException je) {
                Log.e(TAG, "Billing.getAndroidTypes()-> " + je.getMessage());
                return productIdToType;
            }
        }

        productTypeMapCache = productIdToType;
        return productIdToType;
    }
	
	/**
	 * Returns "" for unknown ids and before getAndroidTypes has stored a map.
	 */
	public static String getGoogleTypeFromCache(String productId) {
		String type = "";
		if (productTypeMapCache.containsKey(productId)) {
			type = productTypeMapCache.get(productId);
		}
		
		return type;
	}
}

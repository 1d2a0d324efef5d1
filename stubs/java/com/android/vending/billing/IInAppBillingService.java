// Stand-in for the Google Play In-app Billing v3 AIDL interface IInAppBillingService (outside code,
// not served to this build). It mirrors the public v3 methods the app calls. Stub.asInterface hands
// back a stand-in service that answers UNPAID: no purchases, each asked product's details with a
// price (a price grants nothing), and a buy
// request that does not happen (USER_CANCELED, no BUY_INTENT).
// Only a test may switch it to paid: set Stub.testPurchaseData (and optionally
// Stub.testSignatures) to the purchase data JSON strings getPurchases should report, or
// Stub.testBuyIntent to the store's purchase screen a buy request opens; null (the default) means
// unpaid. No app code sets them. Stub.lastDeveloperPayload keeps the payload of the last buy request.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		/** Test hook only: purchase data strings to report as owned; null = unpaid. */
		public static ArrayList<String> testPurchaseData = null;
		/** Test hook only: signatures matching testPurchaseData. */
		public static ArrayList<String> testSignatures = null;
		/** Test hook only: the purchase screen a buy request opens; null = the buy is cancelled. */
		public static android.app.PendingIntent testBuyIntent = null;
		/** The developer payload that the last buy request carried. */
		public static String lastDeveloperPayload;

		public static IInAppBillingService asInterface(IBinder obj) {
			return new Stub() {
			};
		}

		public IBinder asBinder() {
			return this;
		}

		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			ArrayList<String> details = new ArrayList<String>();
			ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
			if (skus != null) {
				for (String sku : skus) {
					details.add("{\"productId\":" + org.json.JSONObject.quote(sku) + ",\"type\":" + org.json.JSONObject.quote(type)
							+ ",\"price\":\"$4.99\",\"title\":" + org.json.JSONObject.quote(sku) + "}");
				}
			}
			b.putStringArrayList("DETAILS_LIST", details);
			return b;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			lastDeveloperPayload = developerPayload;
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", testBuyIntent == null ? 1 : 0); // 1 = BILLING_RESPONSE_RESULT_USER_CANCELED: no purchase
			if (testBuyIntent != null) {
				b.putParcelable("BUY_INTENT", testBuyIntent);
			}
			return b;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			boolean paid = testPurchaseData != null && "inapp".equals(type);
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", paid ? new ArrayList<String>(testPurchaseData) : new ArrayList<String>());
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", paid && testSignatures != null ? new ArrayList<String>(testSignatures) : new ArrayList<String>());
			return b;
		}
	}
}

/*
 * Describes one in-app action shown to the user: a purchase, a catalog entry, or a message with a
 * link. It can be built directly, rebuilt from a Parcel, or built from a JSON object. The JSON
 * constructor picks the action type, maps the inventory type to the Google billing type ("inapp"
 * or "subs"), and adds customer and sandbox markers to any http URL. setBuyButtonText can later
 * replace the label with a localized "buy for <price>" text.
 */
package com.quanetix.android.billing;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppAction implements Parcelable {

	/**
	 * Left at INAPP unless the JSON constructor sets it.
	 */
	private InAppInventoryType inAppInvType = InAppInventoryType.INAPP;
	private InAppActionType type = InAppActionType.none;
	private String title = null;
	private String productId = null;
	private String price = null;
	private String buyButtonText = null;
	private String messageStr = null;
	private String url = null;
	/**
	 * Becomes "subs" for INAPPSUB, INAPPGROUPABLE and INAPPADDON; every other inventory type keeps
	 * "inapp".
	 */
	private String googleType = "inapp"; // set default

	public static final Parcelable.Creator<InAppAction> CREATOR = new Parcelable.Creator<InAppAction>() {
		public InAppAction createFromParcel(Parcel in) {
			return new InAppAction(in);
		}

		public InAppAction[] newArray(int size) {
			return new InAppAction[size];
		}
	};

	public InAppAction(Parcel in){
		// Reads the fields in the same order writeToParcel writes them; the int is an ordinal, so
		// reordering InAppActionType changes how parcelled values decode.
		type = InAppActionType.values()[in.readInt()];
		title = in.readString();
		productId = in.readString();
		price = in.readString();
		buyButtonText = in.readString();
		messageStr = in.readString();
		url = in.readString();
		googleType = in.readString();
	}

	public InAppAction(String message, String url){
		this.type = InAppActionType.message;
		this.messageStr = message;
		this.url = url;
	}

	public InAppAction(String title, String productId, String price, String buyButtonText){
		this.type = InAppActionType.purchase;
		this.title = title;
		this.productId = productId;
		this.price = price;
		this.buyButtonText = buyButtonText;
	}

	public InAppAction(JSONObject jo, String productId, String price, String cust_id, boolean sandbox) throws JSONException{
		// Defaults apply when the keys are absent, so a bare object becomes a catalog entry of
		// inventory type "subs".
		String inv_type = "subs";
		String type = "catalog";

		if (jo.has("type"))
			type = jo.getString("type");

		if (jo.has("inv_type"))
			inv_type = jo.getString("inv_type");

		if (type.equals("iap")){
			this.type = InAppActionType.purchase;
			try {
				// An unknown name throws IllegalArgumentException, which falls back to INAPP.
				this.inAppInvType = InAppInventoryType.valueOf(inv_type);
			} catch (Exception e) {
				this.inAppInvType = InAppInventoryType.INAPP; // default to inapp
			}
			this.title = jo.getString("title");
			if (inAppInvType == InAppInventoryType.INAPPSUB ||
					inAppInvType == InAppInventoryType.INAPPGROUPABLE ||
					inAppInvType == InAppInventoryType.INAPPADDON)
				googleType = "subs";
			this.productId = productId;
			this.price = price;
			this.buyButtonText = this.title;			
		} else if (type.equalsIgnoreCase("catalog")){
			this.type = InAppActionType.catalog;
			try {
				this.inAppInvType = InAppInventoryType.valueOf(inv_type);
			} catch (Exception e) {
				// fall back to matching the type name inside the string
				if (inv_type.contains(InAppInventoryType.INAPPSUB.name()))
					this.inAppInvType = InAppInventoryType.INAPPSUB;
				else if (inv_type.contains(InAppInventoryType.INAPPGROUPABLE.name()))
					this.inAppInvType = InAppInventoryType.INAPPGROUPABLE;
				else if (inv_type.contains(InAppInventoryType.INAPPADDON.name()))
					this.inAppInvType = InAppInventoryType.INAPPADDON;
				else
					this.inAppInvType = InAppInventoryType.INAPP;
			}

			if (inAppInvType == InAppInventoryType.INAPPSUB ||
					inAppInvType == InAppInventoryType.INAPPGROUPABLE ||
					inAppInvType == InAppInventoryType.INAPPADDON)
				googleType = "subs";

			this.title = jo.getString("title");
			this.productId = productId;
			this.url = jo.getString("url");

			this.buyButtonText = this.title;
			this.price = price;
		} else {
			this.type = InAppActionType.message;
			this.messageStr = jo.getString("message");
			this.url = jo.getString("url");
		}

		if (url != null && url.startsWith("http")){
			if (!url.contains("ck="))
				url += "&ck=" + cust_id;
			if (!url.contains("sb=") && sandbox)
				url += "&sb=t";
		}
	}

	/**
	 * Catalog entries always use the title as the label. Otherwise a title containing "buy" (in
	 * any case) is replaced by the localized buy_for text plus the price, for example "<buy_for>
	 * 0.99".
	 */
	public void setBuyButtonText(UBActivity a) {
		if (this.type == InAppActionType.catalog){
			buyButtonText = title;
		} else {
			if (title != null && title.toLowerCase().contains("buy")){
				buyButtonText = a.getString(R.string.buy_for) + " " + price;
			} else {
				buyButtonText = title;
			}			
		}
	}

	public enum InAppActionType {
		none, purchase, message, catalog
	}

	public enum InAppInventoryType {
		INAPP, INAPPSUB, INAPPEDITION, INAPPGROUPABLE, INAPPBUNDLE, INAPPADDON
	}

	public InAppActionType getType() {
		return type;
	}

	public InAppInventoryType getInAppInvType() {
		return inAppInvType;
	}

	public String getTitle() {
		return title;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getPrice() {
		return price;
	}

	/**
	 * Concatenates onto the current URL; a null URL becomes "null" followed by s.
	 */
	public void appendToUrl(String s) {
		url += s;
	}

	public String getDisplayText() {
		return buyButtonText;
	}

	public String getMessage() {
		return messageStr;
	}

	public String getUrl() {
		return url;
	}

	public void setType(InAppActionType type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		return this.hashCode();
	}
	
	public String getGoogleType() {
		return googleType;
	}

	public void setGoogleType(String inAppGoogleType) {
		this.googleType = inAppGoogleType;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(type.ordinal());
		out.writeString(title);
		out.writeString(productId);
		out.writeString(price);
		out.writeString(buyButtonText);
		out.writeString(messageStr);
		out.writeString(url);
		out.writeString(googleType);
	}
	
	@Override
	public String toString(){
		String out;
		// Purchase and catalog actions print their product fields, message actions print their
		// message and URL, and none uses Object's default form.
		switch(type){
		case purchase:
		case catalog:
			out = type.name() + "|" + title + "|" + productId + "|" + price + "|" + buyButtonText + "|" + googleType;
			break;
		case message:
			out = type.name() + "|" + messageStr + "|" + url + "|" + googleType;
			break;
		default:
			out = super.toString();
		}
		
		return out;
	}

	/**
	 * Returns "inapp" only for a case-insensitive match of "INAPP"; any other name, including
	 * INAPPSUB, gives "subs". A null argument throws NullPointerException.
	 */
	public static String getInvTypeFromUBType(String ubTypeString){
		String type = "subs";
		if (ubTypeString.equalsIgnoreCase(InAppInventoryType.INAPP.name()))
			type = "inapp";
		
		return type;
	}
}

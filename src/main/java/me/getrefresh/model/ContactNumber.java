/*
 * A phone number with a type and a name, plus a display label and a colour that are each computed
 * once and then cached in the object.
 */
package me.getrefresh.model;

import android.content.Context;

import me.getrefresh.R;
import me.getrefresh.RefreshMeHelper;

public final class ContactNumber {
	
	public static final String[] columns = new String[] {
		"id",
		"numberKey",
		"contact_id",
		"number",
		"displayname"
	};

	private int colorRes = 0;
	public String number;
	public int type;
	public String name;
	private String label;
	/**
	 * Builds a number of type 0 whose name is the localized R.string.Number text.
	 */
	public static ContactNumber fromNumber(final Context context,final String number) {
		return new ContactNumber(number,0,context.getString(R.string.Number));
	}
	public ContactNumber(final String number,final int type,final String name) {
		this.number = number;
		this.type = type;
		this.name = name;
	}
	/**
	 * Caches the normalized number. If normalizing returns null, it is recomputed on every call.
	 */
	public final String getLabel(final Context context) {
		if (this.label == null)
			this.label = RefreshMeHelper.normalizePhoneNumber(context,this.number);
		return this.label;
	}
	/**
	 * colorRes 0 means "not looked up yet". getIdentifier also returns 0 when no colour named
	 * PhoneType plus the type exists, so type 7 without a PhoneType7 colour ends up with
	 * PhoneType0.
	 */
	public final int getColor(Context context) {
		
		// color resource is looked up by phone type, PhoneType0 is the fallback
		if (this.colorRes == 0) {
			this.colorRes = 
				context.getResources().getIdentifier(
					"PhoneType" + type, "color", context.getPackageName()
				);	
			if (colorRes == 0)
				this.colorRes = 
					R.color.PhoneType0;
		}
		
		return context.getResources().getColor(colorRes);	  
	}

}

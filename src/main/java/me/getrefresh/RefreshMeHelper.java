/*
 * Static helpers used across the app: shared-preference access, phone-number normalization,
 * matching history events to contact numbers, screen size, purchase-gated ads, a feedback email, a
 * foreground notification, a voice-mail lookup and decoding a string from an encoded table.
 * saveDataType and clearRefreshData share two preference keys that always change together. The
 * voice-mail lookup keeps static state for the whole process: a cached entry and a flag that stops
 * further lookups. The encoded table is decoded in row-major order by XORing each entry with the
 * bytes of the package name.
 */
package me.getrefresh;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import me.getrefresh.billing.BillingManager;
import me.getrefresh.billing.util.DecodeException;
import me.getrefresh.billing.util.StringDecoder;
import me.getrefresh.model.ContactEntry;
import me.getrefresh.model.ContactNumber;
import me.getrefresh.model.HistoryEvent;
import permissions.runtime.checker.PermissionChecker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class RefreshMeHelper {

	// Standard types
	public static String SMS_TYPE = "sms";
	public static String CALL_TYPE = "call";

	/**
	 * On API 11 and up the file is opened with MODE_MULTI_PROCESS, so changes written by another
	 * process are picked up. That flag does not exist below 11, so older devices get plain private
	 * mode.
	 */
	@TargetApi(11)
	public static SharedPreferences getPreferences(Context context) {
	    if(Build.VERSION.SDK_INT >= 11) {
		return context.getSharedPreferences("RefreshMeCommonPrefs",
		        Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
	    } else {
		return context.getSharedPreferences("RefreshMeCommonPrefs",
		        Context.MODE_PRIVATE);
	    }
	}

	/**
	 * Reflection fetches the hidden default file name so the default preferences can be opened in
	 * multi-process mode. If that fails for any reason, the stack trace is printed and the
	 * standard default preferences are returned in private mode only. Below API 11 the fallback is
	 * used directly.
	 */
	@TargetApi(11)
	public static SharedPreferences getDefaultPreferences(Context context) {
	    if(Build.VERSION.SDK_INT >= 11) {
		try {
	            Method m = PreferenceManager.class.getDeclaredMethod(
	                    "getDefaultSharedPreferencesName",
	                    Context.class);
	            m.setAccessible(true);
	            return context.getSharedPreferences((String)
	                    m.invoke(null, context),
	                        Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
		} catch (Exception e) {
	            e.printStackTrace();
		}
	    }
	    return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Returns only the national part of the number, so the country code and any formatting are
	 * dropped. For example, "+1 (555) 123-4567" with region US gives "5551234567".
	 */
	public static String normalizePhoneNumber(Context appContext, String number) {
		String normalizedNumber;

		PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

		TelephonyManager manager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

		String countryISO;

		// The network country is used only when roaming on a non-CDMA phone. In every other case
		// the SIM country decides the region.
		if (manager.isNetworkRoaming() && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
			countryISO = manager.getNetworkCountryIso();
		else
			countryISO = manager.getSimCountryIso();

		try {

			// Region codes are upper-case two-letter codes, but TelephonyManager reports lower
			// case. Using Locale.US keeps the conversion independent of the device locale.
			String region = countryISO.toUpperCase(Locale.US);
			normalizedNumber = String.valueOf(phoneNumberUtil.parse(number, region).getNationalNumber());
		} catch (NumberParseException e) {

			// Couldn't convert number. just try to eliminate garbage
			normalizedNumber = number == null ? null : number.replaceAll("[^0-9+*#]","");
			// If stripping leaves nothing, the raw input is returned, so a non-empty input never
			// yields an empty result and a null number gives null.
			if (TextUtils.isEmpty(normalizedNumber)) normalizedNumber = number;

			Log.w(RefreshMeHelper.class.getName(), "Failed to parse number:" + number
			        + " cc:" + countryISO
			        + " using instead:" + normalizedNumber
			        + " reason:" + e.toString());
		}
		return normalizedNumber;
	}
	
	/**
	 * Maps each distinct numberKey in events to the first handler whose getLabel equals it. Keys
	 * that no handler matches get no entry.
	 */
	public static HashMap matchHandlers(Context context, ArrayList<HistoryEvent> events,
			ArrayList<ContactNumber> handlers) {
		
		
		 // A raw map from label String to ContactNumber.
		 HashMap map = new HashMap(8);
		
		for (HistoryEvent event: events) {
			String accountHandle = event.numberKey;
			
			// Skip duplicates
			if (map.containsKey(accountHandle))
				continue;
			
			for (ContactNumber handler: handlers) {
				
				String label = handler.getLabel(context);
				
				
				// The match is exact and case-sensitive, so the event key must already be in the
				// same form as the handler label.
				if (label.equals(accountHandle)) {
					map.put(label, handler);
					break;
				}
			}			
		}
		
		return map;
	}
	
	public static boolean isNetworkAvailable(Context context) {

		ConnectivityManager connectivityManager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Only checks that an active network record exists. Its connection state is not examined.
		return activeNetworkInfo != null;
	}
	
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static int getScreenWidth(Context context) {

	    int width;
	    WindowManager wm = (WindowManager) context
	            .getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    // getSize is available from API 13, the first level above HONEYCOMB_MR1. Older devices
	    // fall back to the deprecated getWidth, and getScreenHeight follows the same split.
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {

	        Point size = new Point();
	        display.getSize(size);
	        width = size.x;
	    } else {
	        width = display.getWidth(); // deprecated
	    }
	    return width;
	}
	
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static int getScreenHeight(Context context) {

	    int height;
	    WindowManager wm = (WindowManager) context
	            .getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {

	        Point size = new Point();
	        display.getSize(size);
	        height = size.y;
	    } else {
	        height = display.getHeight(); // deprecated
	    }
	    return height;
	}
	
	public static void loadAd(AdView adView) {

		// When ads have been purchased away, the view is set to GONE so it takes no layout space,
		// and no request is made.
		if (BillingManager.isPurchased(adView.getContext(), "me.getrefresh.remove_ads")) {
			adView.setVisibility(View.GONE);
		} else {
			
			// The view is made visible again because the same view may have been hidden by an
			// earlier call.
			adView.setVisibility(View.VISIBLE);

			AdRequest.Builder builder = new AdRequest.Builder();
			builder.a(AdRequest.DEVICE_ID_EMULATOR);
			builder.a("9499707F5703F00C5CAE408DE1926846");
			builder.a("2F9CD015B4B96896BECC2D6DBE160CCA");
			builder.a("94AA53F54E44AC7A6B7837192EF656BF");
			builder.a("F399D6C2E9C8ACB2CB1A32812673510E");
	
			AdRequest request = builder.build();
			adView.loadAd(request);
		}
	}
	
	public static void sendFeedbackEmail(Context context) {

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The message/rfc822 type limits the handlers to email-capable apps.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { context.getString(R.string.feedback_email)});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject));
		// setFlags replaces any existing flags. This flag clears the email activity from the task
		// when the task is reset.
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		
		try {
			context.startActivity(emailIntent);
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(context, context.getString(R.string.feedback_not_working), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Undoes saveDataType by removing both keys. commit writes synchronously, and its result is
	 * ignored.
	 */
	public static void clearRefreshData(Context context) {

		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.remove("me.getrefresh.DATA_UPDATED");
		editor.remove("ACTION_DATA_TYPE");
		editor.commit();
	}
	
	
	/**
	 * Sets the updated flag and the data type together, so a reader that sees the flag also finds
	 * a type.
	 */
	public static void saveDataType(Context context, String dataType) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putBoolean("me.getrefresh.DATA_UPDATED", true);
		editor.putString("ACTION_DATA_TYPE", dataType);
		editor.commit();
	}

	public static void startForegroundNotification(Service context) {

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.refreshme_is_active_notification))
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));

		// The fixed id 1000 means repeated calls update the same notification rather than adding
		// another.
		context.startForeground(1000, builder.build());
	}
	
	/**
	 * Holds the result of the first successful lookup and is returned unchanged from then on.
	 */
	private static ContactEntry cachedVoiceMailInfo = null;
	
	/**
	 * Cleared once a lookup finds no voice-mail number, which stops every later lookup in this
	 * process.
	 */
	private static boolean voiceMailLookupEnabled = true;
	
	public static ContactEntry getVoiceMailInfo(Context context) {

		// Missing permissions leave the flag set, so the lookup is retried on a later call. Until
		// a lookup succeeds, the method returns null.
		if (cachedVoiceMailInfo ==  null && voiceMailLookupEnabled &&
				PermissionChecker.hasPermissions(context, RefreshMeApp.PERMISSIONS)) {

			TelephonyManager tManager = (TelephonyManager) context.getSystemService(
					Context.TELEPHONY_SERVICE);

			String phoneNumber = tManager.getVoiceMailNumber();
			if (phoneNumber != null && phoneNumber.length() > 0) {

				String voiceMailLabel = tManager.getVoiceMailAlphaTag ();

				ArrayList<ContactNumber> numbers = new ArrayList<ContactNumber>();
				numbers.add(new ContactNumber(phoneNumber, 12, voiceMailLabel));
				cachedVoiceMailInfo = new ContactEntry(phoneNumber, voiceMailLabel, null, null, numbers);

			} else {
				voiceMailLookupEnabled = false;
			}
		}

		return cachedVoiceMailInfo;
	}
	
	/**
	 * Six rows, the last holding one extra entry, give 31 entries read in row-major order. Null
	 * rows and empty entries contribute nothing.
	 */
	private static String[][] encodedValues = new String[][]{ 
		new String[] {"ICxnJSweMyskFQ4CAA==","BgxpXhJEMCQ3NyMyKQ==","IiZvNl01PywvMCYUIw==","LiR/IiQOSlEgCAYYAg==","NRFqICFNEC0iGTIQEA==",}, 
		new String[] {"QgtkBCA2JCwCOE4DBw==","CDB4MlY5E1wQH1IyBQ==","Wih/DAwSOCgFAl0EWA==","H05oVk44Hik8FgYqHg==","OFxcKCwxS041F1ZCKw==",}, 
		new String[] {"PzB/ITMuBgkXFQgCHQ==","IiQbAh1BOjMtAQY1Wg==","GwphIVMTKgpfFwcpIw==","Wih8CAkCFDUDHF1DOw==","GyIWDwszRCYIIyc6AA==",}, 
		new String[] {"Cj9WCC4DSy8DQTAZKw==","K1FsAyYuOlIhJVxFDw==","AzdrIFckGlYNPVM0HA==","Ql1DUAolFzMMBVJGHQ==","K1VAIlADJw4sRxEpOA==",}, 
		new String[] {"Wz9DSBEDKwERJEoCIQ==","DA1NHT02CjMSNAQrJA==","LjEdFz0CIjw3AAkGGw==","OARpUw84HSsDKAofCQ==","WDJEED87KwQOBFFAWA==",}, 
		new String[] {"IgdfKg8SCisMMCAUIg==","NFJGBlY4ESEWJj0jUQ==","VQ1UDEoDJCAoKBESGA==","Nw5FIgQuPzFUCi8ZLA==","FSsdVFM9PxwROyEyOQ==","LCc=",},	
	};
	
	// The package name serves as the XOR key for the encoded values
	public static String getPackageKey() {
		
		// getBytes uses the platform default charset.
		byte[] cKey = RefreshMeApp.class.getPackage().getName().getBytes();
	    return buildDecodedString(cKey, 0, 0);
	}
	
	// Decodes every value from position (i, j) on and joins them in order
	private static String buildDecodedString(byte[] keyBytes, int i, int j) {
		
		String r = "";
		
		while (i < encodedValues.length) {
			
			if ((encodedValues[i] == null) || (j >= encodedValues[i].length)) {
				i++;
				j = 0;
				continue;
			}
			
			String e = encodedValues[i][j];
			String p = "";

			try {
				
				// A failed decode leaves p as "", so that entry is dropped and decoding continues
				// with the next one.
				p = (e != null && e.length() > 0) ? new String(xorBytes(StringDecoder.decode(e), keyBytes)) : "";
				
			} catch (DecodeException ex) {
				
				ex.printStackTrace();
			}

			r = p + buildDecodedString(keyBytes, i, j + 1);
			
			break;
		}
		
		return r;
	}
	
	/**
	 * The key repeats cyclically. With a 5-byte key, input byte 7 is XORed with key[2]. A
	 * non-empty input with an empty key throws ArithmeticException from the modulo.
	 */
	private static byte[] xorBytes(byte[] input, byte[] key) {
	    
	    byte[] output = new byte[input.length];
	    
	    for (int i = 0; i < input.length; ++i) {
	            output[i] = (byte) (input[i] ^ key[i % key.length]);
	    }
	    
	    return output;
	}
}

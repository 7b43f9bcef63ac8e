package me.getrefresh.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import me.getrefresh.R;
import me.getrefresh.RefreshMeHelper;
import me.getrefresh.adapters.ContactHistoryPagerAdapter;
import me.getrefresh.data.CallEventStore;
import me.getrefresh.model.ContactEntry;
import me.getrefresh.model.ContactNumber;
import me.getrefresh.model.HistoryEvent;

/**
 * Displays the events for a contact, and has the option to send sms, calls or view saved notes for a contact.
 */
public class ContactHistoryActivity extends BaseActivity {
	String tag = ContactHistoryActivity.class.getName();

	ContactHistoryPagerAdapter pagerAdapter;

	private ImageView photoView;
	private TextView nameView;
	private ViewPager pager;
	private LinearLayout detailsLayout;
	Button callButton, messageButton;
	// used to update when preferences change
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
	// adview reference for lifecycle pause, resume and destroy
	private AdView adView;

	/**
	 * Null when no stored contact matches the event's number. refreshContent then falls back to
	 * the raw number.
	 */
	private ContactEntry contactInfo = null;
	HistoryEvent contactEvent = null;
	// all the events in this contact's history
	private ArrayList history = new ArrayList();
	// the numbers of the contact
	private HashMap numbers = new HashMap();

	/**
	 * One listener serves both the call and the message buttons.
	 */
	private View.OnClickListener clickListener = new ContactActionClickListener(this);

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_history);

		// load all the views from the UI
		photoView = (ImageView) findViewById(R.id.iv_contactPhoto);
		pager = (ViewPager) findViewById(R.id.listsViewPager);
		callButton = (Button) findViewById(R.id.btn_make_Call);
		messageButton = (Button) findViewById(R.id.btn_send_message);
		nameView = (TextView) findViewById(R.id.tv_contactName);
		detailsLayout = (LinearLayout) findViewById(R.id.ll_contact_details);

		// set the on click listeners for views
		callButton.setOnClickListener(clickListener);
		messageButton.setOnClickListener(clickListener);

		// the event this screen was opened for
		Intent intent = getIntent();
		// Must be set before onResume, because refreshContent reads contactEvent.number without a
		// null check on contactEvent.
		contactEvent = (HistoryEvent) intent.getSerializableExtra("eventObject");

		pagerAdapter = new ContactHistoryPagerAdapter(this);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(new ContactHistoryPageListener(this));

		// set the tab to start with (history / notes)
		int page = intent.getIntExtra("selectedTab", 0);
		// Tab 1 is the notes tab, sent by ContactPagerAdapter from its notes page. The default 0
		// opens the history tab.
		pager.setCurrentItem(page);

		// modify the paging tabs
		PagerTabStrip tabStrip = (PagerTabStrip) findViewById(R.id.listsViewPagerTitle);
		// disable the underline which is default true
		tabStrip.setDrawFullUnderline(false);
		tabStrip.setTabIndicatorColor(getResources().getColor(R.color.cyanHighlight));

		// load the ads
		adView = (AdView) findViewById(R.id.adView);
		RefreshMeHelper.loadAd(adView);

	}

	// lifecycle methods
	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		// update the screen
		refreshContent();

		// listen for changes in the datatype and refresh the list
		prefsListener = new ContactHistoryPrefsListener(this);
		// A new listener on each resume, dropped in onPause, so changes arrive only while visible.
		// refreshContent runs first so the screen is current before any change arrives.
		RefreshMeHelper.getPreferences(this).registerOnSharedPreferenceChangeListener(prefsListener);
		adView.resume();
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		// stop listening for changes in the datatype and refresh the list
		RefreshMeHelper.getPreferences(this).unregisterOnSharedPreferenceChangeListener(prefsListener);
		adView.pause();
		super.onPause();
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		adView.destroy();
		super.onDestroy();
	}

	/**
	 * Refresh the header with the data about the current contact.
	 */
	final void refreshContent() {
		// load contact and events
		CallEventStore db = CallEventStore.getInstance(this);
		// load the contacts
		contactInfo = db.getContact(contactEvent.number);
		if (contactInfo != null) {
			// A missing or empty photo leaves the image view as it was.
			if (contactInfo.photo != null && contactInfo.photo.length > 0) {
				Bitmap photo = BitmapFactory.decodeStream(new ByteArrayInputStream(contactInfo.photo));
				photoView.setImageBitmap(photo);
			}
			nameView.setVisibility(View.VISIBLE);
			nameView.setText(contactInfo.sortKey);
			// load call event history for contact
			history = db.getEventsForContact(contactInfo, 0);
			// load numbers
			numbers = RefreshMeHelper.matchHandlers(this, history, contactInfo.numbers);
			// Keeps child 0 of detailsLayout and drops the number rows of the previous refresh, so
			// repeated refreshes do not duplicate rows. With 4 children, 3 are removed.
			int itemCount = detailsLayout.getChildCount() - 1;
			detailsLayout.removeViews(1, itemCount);
			for (ContactNumber number : (Collection<ContactNumber>) numbers.values()) {
				addNumberRow(number);
			}
		} else { // no contact entry found
			// just use number
			if (contactEvent.number != null) {
				// which is a number
				if (contactEvent.number.length() > 0 && contactEvent.number.charAt(0) == '-') {
					// it starts with a dash - so must be title of contacts
					nameView.setText(contactEvent.sortName);
				} else {
					// otherwise just a number - no name
					nameView.setVisibility(View.GONE);
					// set new empty HashMap cause when in Notes-tab numbers are
					// not available
					numbers = new HashMap();
					// The lone number is keyed by its label, like the entries from matchHandlers.
					ContactNumber contactNumber = ContactNumber.fromNumber(this, contactEvent.number);
					numbers.put(contactNumber.getLabel(this), contactNumber);
					int itemCount = detailsLayout.getChildCount() - 1;
					detailsLayout.removeViews(1, itemCount);
					addNumberRow(contactNumber);
				}
				// now load the history
				history = db.getEventsForNumber(contactEvent.number, 0);
			} else { // number was null: clear the history and numbers
				// Both are replaced so the tabs show nothing rather than another contact's data.
				history = new ArrayList();
				numbers = new HashMap();
			}
		}
		// notify the adapter to refresh all tabs
		pagerAdapter.calls = history;
		// The adapter gets the same list and map objects. notifyDataSetChanged then rebuilds all
		// its tabs.
		pagerAdapter.numbers = numbers;
		pagerAdapter.contact = contactInfo;
		pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Adds a row item for the give contact number.
	 */
	private void addNumberRow(ContactNumber contactNumber) {
		View row = View.inflate(this, R.layout.listrow_contact_number, null);
		TextView numberlabel = (TextView) row.findViewById(R.id.tv_numberLabel);
		TextView number = (TextView) row.findViewById(R.id.tv_contactNumber);
		// For the custom type this returns the number's own label name. Otherwise it returns the
		// standard label for the type.
		String label = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), contactNumber.type, contactNumber.name);
		numberlabel.setText(label);
		number.setText(contactNumber.number);
		ImageView color = (ImageView) row.findViewById(R.id.iv_numberColor);
		// MULTIPLY tints the icon with the color of that number.
		color.setColorFilter(contactNumber.getColor(this), PorterDuff.Mode.MULTIPLY);
		detailsLayout.addView(row);
	}

}

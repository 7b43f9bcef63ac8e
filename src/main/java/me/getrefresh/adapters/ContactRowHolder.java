package me.getrefresh.adapters;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the references to the sub views of a list row.
 */
final class ContactRowHolder {
	/**
	 * Fields are package-private so adapters in this package set and read them directly.
	 */
	ImageView iconView, colorView;
	TextView numberView, labelView;

}

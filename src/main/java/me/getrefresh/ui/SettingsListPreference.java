/*
 * ListPreference whose row lets long titles wrap to two lines at 16 sp and lets summaries run to
 * ten lines at 14 sp.
 */
package me.getrefresh.ui;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SettingsListPreference extends ListPreference {

    private Context context;

    public SettingsListPreference(Context context) {
        super(context);
        this.context = context;
    }

    public SettingsListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // Both views are looked up by the framework's standard title and summary ids, and the code
        // requires that they exist.
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        TextView summaryView = (TextView) view.findViewById(android.R.id.summary);

        titleView.setSingleLine(false);
        titleView.setMaxLines(2);
        // setTextSize with a float uses scaled pixels, so these sizes follow the user's font
        // scale.
        titleView.setTextSize(16f);

        summaryView.setMaxLines(10);
        summaryView.setTextSize(14f);
        return view;
    }
}

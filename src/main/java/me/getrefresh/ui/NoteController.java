/*
 * Keeps one PreferenceManager, the PreferenceScreen it inflates and a ListView created in
 * onCreateView. Each addPreferencesFromResource call inflates into the current screen and queues
 * message 0 on the handler. bindPreferences attaches the screen to the list only when both exist.
 * onCreate must therefore run before any resource is added, because adding dereferences the
 * manager made there.
 */
package me.getrefresh.ui;

import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A support-library Fragment that shows a framework preference screen in its list. The screen is
 * bound to the list through DelayedMessageHandler, once the list exists.
 */
public class NoteController extends Fragment {
    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;
    private ListView list;
    private final Handler handler = new DelayedMessageHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity(), 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getActivity());
        list.setId(android.R.id.list);
        return list;
    }

    public void addPreferencesFromResource(int preferencesResId) {
        // Passing the current screen as the root makes inflation add the new resource's
        // preferences to it, so repeated calls accumulate rather than replace.
        preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId, preferenceScreen);
        // Only one message 0 is ever pending, so several additions made before the handler runs
        // queue a single message.
        if (!handler.hasMessages(0)) {
            handler.sendEmptyMessage(0);
        }
    }

    public Preference findPreference(CharSequence key) {
        // Returns null until a resource has been added.
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }

    /**
     * Does nothing before onCreateView has made the list or before any screen exists, so it can be
     * called at any time.
     */
    static void bindPreferences(NoteController controller) {
        if (controller.preferenceScreen != null && controller.list != null) {
            controller.preferenceScreen.bind(controller.list);
        }
    }
}

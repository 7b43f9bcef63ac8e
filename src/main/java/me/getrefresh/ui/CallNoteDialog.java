/*
 * Base end-of-call note dialog. The constructor wires every view and listener, show() may start a
 * countdown, and any touch or button press routed through markInteracted stops it. Whether saving
 * is enabled depends on immediateSave and originalNote, kept in step by setNoteText and
 * CallNoteTextWatcher. Share, calendar and menu actions launch other apps and then call
 * onNoteFinished, while save calls onSave and dismisses. Subclasses must also supply onCancel,
 * because the dialog registers itself as its own cancel listener.
 */
package me.getrefresh.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Date;

import me.getrefresh.AnalyticsTracker;
import me.getrefresh.R;
import me.getrefresh.RefreshMeHelper;

/**
 * Note editor dialog with an optional auto-close countdown; subclasses supply what save, timeout,
 * finish and cancel do.
 */
public abstract class CallNoteDialog extends Dialog implements DialogInterface.OnCancelListener { 

    /**
     * Tag for the Log calls in show and onMenuItemSelected.
     */
    final String logTag;
    /**
     * Created anew by each show() when initiallyEnabled is set; markInteracted cancels it.
     */
    private CountdownTask countdownTask;
    /**
     * Baseline the text watcher compares against; setNoteText keeps it non-null.
     */
    String originalNote;
    /**
     * Starts true and is only ever cleared, by markInteracted.
     */
    boolean noInteraction;
    /**
     * Copy of the constructor's immediateSave; it sets the save button's first state and decides
     * whether show() starts a countdown.
     */
    private boolean initiallyEnabled;
    public String phoneNumber;
    public boolean contactExists;
    public boolean immediateSave;
    /**
     * Starts as ""; callers set it, and it reaches the title only through markInteracted.
     */
    public String contactName;
    EditText noteEditText;
    TextView wordCountView;
    private TextView titleExtraView;
    TextView countdownView;
    public Button saveButton;
    public Button cancelButton;
    public View cancelButtonMargin;
    ImageButton closeButton;
    ImageButton menuButton;
    /**
     * Set from outside; when it is present, onStop calls its b and c before the dialog stops.
     */
    public AdView adView;
    PopupMenu popupMenu;
    LinearLayout footerLayout;

    public CallNoteDialog(Activity activity, String note) {
        this(activity, note, false, R.style.ActivityDialog);
    }

    /**
     * With immediateSave true, the save button starts enabled, the countdown runs on show, and
     * text edits never disable saving.
     */
    public CallNoteDialog(Activity activity, String note, boolean immediateSave, int theme) {
        super(activity, theme);
        logTag = CallNoteDialog.class.getName();
        noInteraction = true;
        initiallyEnabled = false;
        this.immediateSave = false;
        contactName = "";
        // The owner activity must be set, because menu inflation and every launched intent go
        // through getOwnerActivity.
        setOwnerActivity(activity);
        this.initiallyEnabled = immediateSave;
        this.immediateSave = immediateSave;
        // Must come before setContentView, because window features have to be requested before
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_note);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        noteEditText = (EditText) findViewById(R.id.et_Note);
        wordCountView = (TextView) findViewById(R.id.tv_wordcount);
        titleExtraView = (TextView) findViewById(R.id.tv_title_extra);
        countdownView = (TextView) findViewById(R.id.tv_countdown);
        saveButton = (Button) findViewById(R.id.btn_save);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButtonMargin = findViewById(R.id.btn_cancel_margin);
        closeButton = (ImageButton) findViewById(R.id.btn_close);
        saveButton.setEnabled(this.initiallyEnabled);
        footerLayout = (LinearLayout) findViewById(R.id.note_dialog_footer);
        // Runs before the text watcher is attached, so setting the first text does not touch the
        // save button.
        setNoteText(note);
        menuButton = (ImageButton)findViewById(R.id.btn_menu);
        // Popup anchored to the menu button and filled from the same menu resource as the options
        // menu.
        popupMenu = new PopupMenu(getContext(), menuButton);
        popupMenu.getMenuInflater().inflate(R.menu.dialog_endcall, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new MenuItemClickListener(this));

        // From here on, every text change updates the counter and, without immediateSave, the save
        // button.
        noteEditText.addTextChangedListener(new CallNoteTextWatcher(this));
        saveButton.setOnClickListener(new CallNoteSaveClickListener(this));
        cancelButton.setOnClickListener(new CancelNoteClickListener(this));
        closeButton.setOnClickListener(new CloseClickListener(this));
        menuButton.setOnClickListener(new MenuClickListener(this));
        View shareButton = findViewById(R.id.btn_share);
        shareButton.setOnClickListener(new CallNoteShareClickListener(this));
        final View calendarButton = findViewById(R.id.btn_calendar);
        // The calendar listener is attached only on API 14 and up; below that the button and its
        // divider are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            calendarButton.setOnClickListener(new CallNoteCalendarClickListener(this));
        } else {
            calendarButton.setVisibility(View.GONE);
            findViewById(R.id.btn_calendar_divider).setVisibility(View.GONE);
        }
        // The dialog is its own cancel listener; onCancel comes from the subclass, since this
        // abstract class does not define it.
        setOnCancelListener(this);
        // Any touch in the editor stops the countdown, and the editor still receives the touch.
        noteEditText.setOnTouchListener(new TouchStopListener(this));
        ((LinearLayout)findViewById(R.id.dialog_note_layout)).setOnClickListener(new OutsideClickListener(this));
        ((LinearLayout)findViewById(R.id.dialog_note_inner)).setOnClickListener(new StopCountdownClickListener(this));
    }

    /**
     * Does nothing here; a close click only stops the countdown unless a subclass overrides this.
     */
    public void onCloseButton() {
    }

    /**
     * Overridable cancel path for the cancel button; by default it cancels the dialog like a back
     * press.
     */
    public void cancelNote() {
        cancel();
    }

    /**
     * Any exception from showing, or from parsing the timeout preference, is logged and swallowed.
     * If parsing fails after the dialog is shown, it stays open with no countdown.
     */
    @Override
    public void show() {
        try {
            super.show();
            // Without immediateSave, show() starts no countdown and the dialog waits for the user.
            if(initiallyEnabled) {
                // Cancels a previous countdown, so at most one task per dialog drives the close.
                if(countdownTask != null)
                    countdownTask.cancel(true);
                countdownTask = new CountdownTask(this);
                // The preference holds seconds as a string and defaults to "5". A value of -1
                // turns the countdown off. A value of 0 or another negative closes the dialog at
                // once.
                int dialogTimeout = Integer.parseInt(RefreshMeHelper.getDefaultPreferences(getContext()).getString(getContext().getString(R.string.pref_endcall_dialog_timeout), "5"));
                if(dialogTimeout != -1)
                    countdownTask.execute(dialogTimeout);
            }
        }
        catch(Exception ex) {
            Log.e(logTag, "Failed to show dialog", ex);
        }
    }

    public abstract void onTimeout();

    /**
     * Receives the editor's text at save time; the save listener dismisses the dialog right after.
     */
    public abstract void onSave(String note);

    /**
     * Called with the current text after share, calendar and each handled menu item.
     */
    public abstract void onNoteFinished(String noteText);

    @Override
    protected void onStop() {
        // The b and c calls run only when adView has been set.
        if(adView != null) {
            adView.b();
            adView.c();
        }
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches the dialog does not consume also count as interaction and stop the countdown.
        markInteracted();
        return super.onTouchEvent(event);
    }

    public final String getNoteText() {
        // Live editor text, which may differ from originalNote.
        return noteEditText.getText().toString();
    }

    /**
     * A null note becomes "", so originalNote is never null for the watcher's equals check.
     * originalNote is assigned before setText, so a watcher fired by setText compares against the
     * new value.
     */
    public final void setNoteText(String note) {
        this.originalNote = note != null ? note : "";
        noteEditText.setText(this.originalNote);
        int length = this.originalNote.length();
        // Puts the cursor after the last character.
        noteEditText.setSelection(length);
        // Shows characters used against 260, e.g. "12/260"; the limit is not enforced here.
        wordCountView.setText(length + "/260");
    }

    /**
     * Clears noInteraction so a running countdown will not call onTimeout, and shows the contact
     * name in the title.
     */
    public final void markInteracted() {
        noInteraction = false;
        // contactName may still be "" here if it was never set.
        titleExtraView.setText(contactName);
        if(countdownTask != null)
            countdownTask.cancel(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates with the owner activity's inflater, from the same resource the popup uses.
        getOwnerActivity().getMenuInflater().inflate(R.menu.dialog_endcall, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The add-to-address-book entry is shown only when no contact exists for the number.
        menu.findItem(R.id.menu_add_to_addressbook).setVisible(!contactExists);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles both the options menu and the popup menu. Every handled item ends with
     * onNoteFinished on the current text, and all items are reported as consumed.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Log.v(logTag, "Menu pressed" + item.getTitle());
        // Unknown ids fall to default and are still reported as handled, without finishing the
        // note.
        switch(item.getItemId()) {
            default:
                break;

            case R.id.menu_share: {
                AnalyticsTracker.getInstance().sendEvent("Dialog_EndCallNote", "menu_share", item.getTitle().toString());
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                String dateTimeFormat = DateFormat.getDateFormat(getContext()).format(new Date(System.currentTimeMillis())) + " " + DateFormat.getTimeFormat(getContext()).format(new Date(System.currentTimeMillis()));
                shareIntent.putExtra("android.intent.extra.TEXT", buildShareText(dateTimeFormat));
                // The subject joins the prefix, the contact name and the time, for example
                // "<prefix> <name> @ 3/4/15 10:30 AM", using the same time string as the body.
                shareIntent.putExtra("android.intent.extra.SUBJECT", getContext().getString(R.string.note_sharing_title_prefix) + " " + contactName + " @ " + dateTimeFormat);
                getOwnerActivity().startActivity(Intent.createChooser(shareIntent, getContext().getString(R.string.dialog_share_note_title)));
                onNoteFinished(getNoteText());
                break;
            }

            case R.id.menu_feedback: {
                AnalyticsTracker.getInstance().sendEvent("Dialog_EndCallNote", "menu_feedback", item.getTitle().toString());
                RefreshMeHelper.sendFeedbackEmail(getContext());
                onNoteFinished(getNoteText());
                break;
            }
        
            case R.id.menu_add_to_addressbook: {
                AnalyticsTracker.getInstance().sendEvent("Dialog_EndCallNote", "menu_add_to_addressbook", item.getTitle().toString());
                Intent addContactIntent = new Intent("android.intent.action.INSERT_OR_EDIT");
                addContactIntent.setType("vnd.android.cursor.item/contact");
                // Prefills the number; the extra flag asks the contacts editor to finish once the
                // contact is saved.
                addContactIntent.putExtra("phone", phoneNumber);
                addContactIntent.putExtra("finishActivityOnSaveCompleted", true);
                getOwnerActivity().startActivity(addContactIntent);
                onNoteFinished(getNoteText());
                break;
            }
        }
        return true;
    }

    /**
     * Joins the note, the contact label, the name, an optional number, the date label, dateTime
     * and the trailing string, with no separators other than those inside the strings. For
     * example, a name equal to the number "5551234" yields that number only once.
     */
    final String buildShareText(String dateTime) {
        String result = getNoteText();
        Context context = getContext();
        result += context.getString(R.string.note_sharing_contact);
        result += contactName;
        // The number is appended only when it differs from the name, so a caller shown by number
        // alone is not listed twice.
        if(!TextUtils.equals(contactName, phoneNumber))
            result += " - " + phoneNumber;
        result += context.getString(R.string.note_sharing_date);
        result += dateTime;
        result += context.getString(R.string.note_sharing_posix);
        return result;
    }
}

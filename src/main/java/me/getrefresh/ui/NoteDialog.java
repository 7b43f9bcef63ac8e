/*
 * Base dialog for editing a call's note. The constructor loads the existing text into the editor
 * and wires the save, cancel, delete, share and calendar buttons to small listener classes. Saving
 * is left to the subclass's onSave. NoteTextWatcher keeps a length counter out of 260 and enables
 * Save only while the text differs from originalNote.
 */
package me.getrefresh.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.getrefresh.R;
import me.getrefresh.model.ContactEntry;
import me.getrefresh.model.HistoryEvent;

public abstract class NoteDialog extends Dialog implements DialogInterface.OnCancelListener {
    private final String TAG = NoteDialog.class.getName();
    /**
     * When true, NoteTextWatcher still updates the counter but does not change the Save button.
     */
    boolean ignoreTextChanges = false;
    public CharSequence headerText = "";
    HistoryEvent call;
    ContactEntry historyEntry;
    EditText noteEditor;
    TextView wordCount;
    public TextView titleExtra;
    Button saveButton;
    private Button cancelButton;
    private ImageButton deleteButton;
    /**
     * The text loaded when the dialog opens, never null. It is compared with the editor to decide
     * whether Save is enabled.
     */
    String originalNote;

    public NoteDialog(Context context, HistoryEvent historyEvent, ContactEntry contactEntry) {
        super(context, R.style.ActivityDialog);
        this.call = historyEvent;
        this.historyEntry = contactEntry;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_history_dialog_note);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        noteEditor = ((EditText) findViewById(R.id.et_Note));
        wordCount = ((TextView) findViewById(R.id.tv_wordcount));
        titleExtra = ((TextView) findViewById(R.id.tv_title_extra));
        saveButton = ((Button) findViewById(R.id.btn_save));
        cancelButton = ((Button) findViewById(R.id.btn_cancel));
        deleteButton = ((ImageButton) findViewById(R.id.btn_delete));

        String existingNote = historyEvent.content;
        // A call without a note opens with an empty editor and a counter of 0/260.
        if (existingNote == null) {
            existingNote = "";
        }
        originalNote = existingNote;
        noteEditor.setText(originalNote);
        int length = originalNote.length();
        noteEditor.setSelection(length);
        wordCount.setText(length + "/260");

        // Save starts disabled. The watcher added next enables it once the text differs.
        saveButton.setEnabled(false);
        noteEditor.addTextChangedListener(new NoteTextWatcher(this));

        saveButton.setOnClickListener(new SaveClickListener(this));
        cancelButton.setOnClickListener(new CancelClickListener(this));
        deleteButton.setOnClickListener(new DeleteClickListener(this));
        findViewById(R.id.btn_share).setOnClickListener(new ShareClickListener(this));

        View calendarButton = findViewById(R.id.btn_calendar);
        // The calendar button is wired only on API 14 and above. Older devices hide both the
        // button and its divider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            calendarButton.setOnClickListener(new CalendarClickListener(this));
        } else {
            calendarButton.setVisibility(View.GONE);
            findViewById(R.id.btn_calendar_divider).setVisibility(View.GONE);
        }
        setOnCancelListener(this);

        ((LinearLayout) findViewById(R.id.dialog_note_layout)).setOnClickListener(new CancelOnClickListener(this));
    }

    /**
     * getNote returns the live editor text. Save, share and calendar pass this text to onSave,
     * while delete passes an empty string.
     */
    public final String getNote() {
        return this.noteEditor.getText().toString();
    }

    final String buildShareText(String time, String name, String number) {
        String noteText =getNote() + getContext().getString(R.string.note_sharing_contact)+name;
        // The number is added only when it differs from the name, so a header that fell back to
        // the number is not printed twice. Ana and 555 give Ana - 555, while 555 and 555 give 555.
        if (!TextUtils.equals(name, number)) {
            noteText += " - " + number;
        }
        noteText += getContext().getString(R.string.note_sharing_date) + time
                + getContext().getString(R.string.note_sharing_posix);
        return noteText;
    }

    // method to save the note
    public abstract void onSave(String note);
}

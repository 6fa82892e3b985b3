/*
 * Edits the name, activity and description of a stored track. onCreate reads trackId from the
 * intent, loads the track through TrackManager, fills the three fields and offers the known
 * activities as suggestions. It then registers itself as a TextWatcher, so any later edit calls
 * markDirty. onSave trims each field, writes the track back with updateTrackInfo and finishes; the
 * Done key on the description also saves. A missing extra or a missing track shows a toast and
 * finishes.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.model.NamedPlace;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class EditTrackActivity extends SaveableActivity implements TextWatcher, TextView.OnEditorActionListener {

    private EditText trackName;
    private AutoCompleteTextView trackActivity;
    private EditText trackDesc;

    private TrackManager trackManager;

    /**
     * null when no track was found; onSave then only finishes.
     */
    private NamedPlace track;

    public EditTrackActivity() {
    }

    /**
     * Used for every case where no track can be shown: no intent, no trackId extra, or an unknown
     * id.
     */
    private void showTrackNotFound() {
        Toast.makeText(this, TextFormatter.formatAppString(this, R.string.O_does_not_exist, TextFormatter.getAppString(this, R.string.track)), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void afterTextChanged(Editable s) {
        Intrinsics.checkParameterIsNotNull(s, "s");
        // Any change to the three watched fields marks the screen as having unsaved edits.
        markDirty();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Intrinsics.checkParameterIsNotNull(s, "s");
    }

    /**
     * Does nothing but finish when no track was loaded.
     */
    @Override
    public void onSave() {
        if (track != null) {
            EditText editText = trackName;
            if (editText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("trackName");
            }
            // Trims characters with codes up to 32, which covers spaces and control characters,
            // from both ends. The scan moves start forward to the first such-free character, then
            // moves end back. For "  Hike \n", start stops at 2, end moves from 7 to 5, and the
            // result is "Hike". An empty or all-blank field gives "".
            CharSequence nameText = editText.getText().toString();
            int end = nameText.length() - 1;
            int start = 0;
            boolean startDone = false;
            trimLoop:
            while (start <= end) {
                boolean isWhitespace = nameText.charAt(startDone ? end : start) <= 32;
                if (!startDone) {
                    if (!isWhitespace) {
                        startDone = true;
                    } else {
                        ++start;
                    }
                } else {
                    if (!isWhitespace) {
                        break trimLoop;
                    }

                    --end;
                }
            }

            String trackNameStr = nameText.subSequence(start, end + 1).toString();
            this.track.name = trackNameStr;

            EditText editText2 = trackDesc;
            if (editText2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("trackDesc");
            }
            // The same trim as for the name, applied to the description.
            CharSequence descText = editText2.getText().toString();
            end = descText.length() - 1;
            start = 0;
            startDone = false;
            trimLoop:
            while (start <= end) {
                boolean isWhitespace = descText.charAt(startDone ? end : start) <= 32;
                if (!startDone) {
                    if (!isWhitespace) {
                        startDone = true;
                    } else {
                        ++start;
                    }
                } else {
                    if (!isWhitespace) {
                        break trimLoop;
                    }

                    --end;
                }
            }

            String trackDescStr = descText.subSequence(start, end + 1).toString();
            this.track.setDescription(trackDescStr);

            AutoCompleteTextView autoCompleteTextView = trackActivity;
            if (autoCompleteTextView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("trackActivity");
            }
            // The same trim applied to the activity text.
            CharSequence activityText = autoCompleteTextView.getText().toString();
            end = activityText.length() - 1;
            start = 0;
            startDone = false;
            trimLoop:
            while (start <= end) {
                boolean isWhitespace = activityText.charAt(startDone ? end : start) <= 32;
                if (!startDone) {
                    if (!isWhitespace) {
                        startDone = true;
                    } else {
                        ++start;
                    }
                } else {
                    if (!isWhitespace) {
                        break trimLoop;
                    }

                    --end;
                }
            }

            String activityStr = activityText.subSequence(start, end + 1).toString();
            this.track.setActivity(activityStr);

            TrackManager trackManager = this.trackManager;
            if (trackManager == null) {
                Intrinsics.throwNpe();
            }
            NamedPlace track = this.track;
            if (track == null) {
                Intrinsics.throwNpe();
            }
            trackManager.updateTrackInfo(track);
            // The toast only appears when a track was saved; finish() below runs either way.
            Toast.makeText(this, R.string.changes_saved, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_edit);
        View nameView = this.findViewById(R.id.wp_name);
        Intrinsics.checkExpressionValueIsNotNull(nameView, "findViewById(R.id.wp_name)");
        this.trackName = (EditText) nameView;
        View activityView = this.findViewById(R.id.wp_activity);
        Intrinsics.checkExpressionValueIsNotNull(activityView, "findViewById(R.id.wp_activity)");
        this.trackActivity = (AutoCompleteTextView) activityView;
        View descView = this.findViewById(R.id.wp_desc);
        Intrinsics.checkExpressionValueIsNotNull(descView, "findViewById(R.id.wp_desc)");
        this.trackDesc = (EditText) descView;
        EditText editText = this.trackDesc;
        if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("trackDesc");
        }
        editText.setOnEditorActionListener(this);
        if (this.getIntent() != null) {
            if (this.getIntent().hasExtra("trackId")) {
                Intent intent = this.getIntent();
                Intrinsics.checkExpressionValueIsNotNull(intent, "getIntent()");
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    Intrinsics.throwNpe();
                }

                // hasExtra was checked above, so the id is the one the caller passed.
                long trackId = extras.getLong("trackId");
                this.trackManager = TrackManager.Companion.getInstance(this);
                TrackManager manager = this.trackManager;
                if (manager == null) {
                    Intrinsics.throwNpe();
                }
                this.track = manager.getTrack(trackId);
                if (this.track != null) {
                    manager = this.trackManager;
                    if (manager == null) {
                        Intrinsics.throwNpe();
                    }
                    ArrayList<String> activities = manager.getActivities();
                    // Suggestions are attached only when at least one activity is known.
                    if (!activities.isEmpty()) {
                        AutoCompleteTextView activityEdit = this.trackActivity;
                        if (activityEdit == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("trackActivity");
                        }
                        activityEdit.setAdapter((new ArrayAdapter<String>(
                                this,
                                R.layout.suggest_item,
                                activities)));
                    }

                    EditText nameEdit = this.trackName;
                    if (nameEdit == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("trackName");
                    }

                    nameEdit.setText(this.track.name);
                    AutoCompleteTextView activityEdit = this.trackActivity;
                    if (activityEdit == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("trackActivity");
                    }

                    activityEdit.setText(this.track.getActivity());
                    EditText descEdit = this.trackDesc;
                    if (descEdit == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("trackDesc");
                    }

                    descEdit.setText(this.track.getDescription());
                    descEdit = this.trackDesc;
                    if (descEdit == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("trackDesc");
                    }

                    // The watchers are added only after the fields are filled, so the initial
                    // setText calls do not mark the screen dirty.
                    descEdit.setOnEditorActionListener(this);
                    nameEdit = this.trackName;
                    if (nameEdit == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("trackName");
                    }

                    TextWatcher tw = this;
                    nameEdit.addTextChangedListener(tw);
                    activityEdit = this.trackActivity;
                    if (activityEdit == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("trackActivity");
                    }

                    activityEdit.addTextChangedListener(tw);
                    descEdit = this.trackDesc;
                    if (descEdit == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("trackDesc");
                    }

                    descEdit.addTextChangedListener(tw);
                } else {
                    this.showTrackNotFound();
                }
            } else {
                this.showTrackNotFound();
            }
        } else {
            this.showTrackNotFound();
        }

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        switch (actionId) {
            // Done saves and consumes the action; any other action returns false and gets the
            // default handling.
            case EditorInfo.IME_ACTION_DONE:
                this.onSave();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Intrinsics.checkParameterIsNotNull(s, "s");
    }
}

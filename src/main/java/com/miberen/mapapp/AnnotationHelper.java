/*
 * Shows a dismissable annotation dialog for a preference key and remembers a "do not show again"
 * choice in the private "annotations" preferences. show packs the title, text resource and link
 * flag into a fragment bundle and adds the dialog, replacing any earlier one under the same tag.
 * shouldShow reads the same preference (default true), so callers check it before calling show.
 * Inside the dialog, the checkbox is wired to DontShowAgainListener, which writes the preference
 * that shouldShow later reads back.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.miberen.mapapp.util.ViewUtil;

final public class AnnotationHelper {

    /**
     * One shared tag for every annotation, so show keeps at most one annotation fragment added at
     * a time.
     */
    private final static String FRAG_TAG = "frag.anno";

    public static final AnnotationHelper INSTANCE = new AnnotationHelper();

    private AnnotationHelper() {
    }

    /**
     * The dialog's checkbox and shouldShow both go through this one file, so they always agree on
     * the key's value.
     */
    private static SharedPreferences getPreferences(Activity act) {
        return act.getSharedPreferences("annotations", Context.MODE_PRIVATE);
    }

    /**
     * Keys of the argument bundle that show writes and onCreateDialog reads.
     */
    private static final String KEY_MSG_ID = "dlg.msg_id";
    private static final String KEY_PREF_KEY = "anno_pkey";
    private static final String KEY_CONTAINS_LINKS = "containsLinks";
    private static final String KEY_TITLE = "dlg.title";

    public void show(FragmentActivity activity, String title, TileProvider.TileOptions anno, String prefKey) {
        AnnotationDialogFragment f = new AnnotationDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_MSG_ID, anno.opacity);
        if (title != null) {
            args.putString(KEY_TITLE, title);
        }
        args.putString(KEY_PREF_KEY, prefKey);
        // The options hold the annotation's text resource id; transparent is stored as the links
        // flag, which picks Linkify over HTML when the text is rendered.
        args.putBoolean(KEY_CONTAINS_LINKS, anno.transparent);

        f.setArguments(args);
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Removing the previous fragment in the same transaction swaps it for the new one without
        // a gap or a duplicate.
        Fragment prev = fm.findFragmentByTag(FRAG_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        // commitAllowingStateLoss lets show run after the activity saved its state. In that case
        // the dialog may simply be lost on restore instead of throwing.
        ft.add(f, FRAG_TAG).commitAllowingStateLoss();
    }

    /**
     * Return true if the annotation should be shown.
     */
    public boolean shouldShow(FragmentActivity activity, String prefKey) {
        // A null, finishing or destroyed activity yields false, so no dialog is attempted. A key
        // never written defaults to true, so the annotation shows the first time.
        if (activity != null && !activity.isFinishing() && !ViewUtil.INSTANCE.isActivityDestroyed(activity)) {
            return getPreferences(activity).getBoolean(prefKey, true);
        }
        return false;
    }

    public static class AnnotationDialogFragment extends DialogFragment {

        private void dismissSelf() {
            FragmentActivity a = getActivity();
            // Uses plain commit(), which is fine from the close button's click while the activity
            // is running.
            a.getSupportFragmentManager().beginTransaction().remove(AnnotationDialogFragment.this).commit();
        }

        /**
         * The framework needs a public no-argument constructor to recreate the fragment, which
         * then gets its data back from getArguments.
         */
        public AnnotationDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle extras = getArguments();
            Dialog dlg = new Dialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_MinWidth));
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setContentView(R.layout.dlg_annotation);

            // -1 marks that no text resource was passed; the text view is then left as the layout
            // defines it.
            int messageRes = -1;
            SharedPreferences prefs = AnnotationHelper.getPreferences(getActivity());
            if (extras.containsKey(KEY_MSG_ID)) {
                messageRes = extras.getInt(KEY_MSG_ID);
            }

            String prefKey = extras.getString(KEY_PREF_KEY);
            boolean containsLinks = extras.getBoolean(KEY_CONTAINS_LINKS);
            if (extras.containsKey(KEY_TITLE)) {
                TextView tvTitle = (TextView) dlg.findViewById(R.id.tv_layer_name);
                tvTitle.setText(extras.getString(KEY_TITLE));
            }

            ImageButton btClose = (ImageButton) dlg.findViewById(R.id.bt_close);
            btClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissSelf();
                }
            });

            TextView tvAnno = (TextView) dlg.findViewById(R.id.tv_anno);
            // Scrolling is the default. When the text contains links, this is replaced by
            // LinkMovementMethod so links can be tapped.
            tvAnno.setMovementMethod(new ScrollingMovementMethod());

            if (messageRes != -1) {
                String text = getString(messageRes);
                if (containsLinks) {
                    SpannableString s = new SpannableString(text);
                    Linkify.addLinks(s, Linkify.ALL);
                    tvAnno.setText(s);
                    tvAnno.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    tvAnno.setText(Html.fromHtml(text));
                }
            }

            CheckBox cb = (CheckBox) dlg.findViewById(R.id.checkbox);
            // Checked means the key holds false. For example, ticking the box makes the listener
            // write !true = false, so shouldShow then returns false for that key.
            cb.setChecked(!prefs.getBoolean(prefKey, true));
            cb.setText(R.string.do_not_show_again);
            // The listener is attached after setChecked, so setting the initial state does not
            // write the preference.
            cb.setOnCheckedChangeListener(new DontShowAgainListener(prefs, prefKey));

            return dlg;
        }
    }
}

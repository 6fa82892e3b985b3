/*
 * Displays one What's new message. onCreate reads the Message parcelled under "message_parc" in
 * the fragment arguments, and onCreateView binds its date, title and template-rendered HTML body
 * into the inflated layout. Only the first of the message's actions drives the action button,
 * whose click handler branches on the action type. An "Update" action also disables the button
 * when the installed version code already reaches the one it names. Binding ends by marking the
 * message read in MessageStore, so opening this view is what clears its unread state in the list.
 */
package com.miberen.mapapp.whatsnew;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miberen.mapapp.MapAppSpecificsHolder;
import com.miberen.mapapp.R;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.whatsnew.markup.TemplateRenderer;
import com.miberen.mapapp.whatsnew.markup.TemplateStyles;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows a single message. Used as detail pane in {@link WhatsNewFragmentActivity} and inside
 * {@link ViewFullMessageFragmentActivity}.
 */
public class MessageFragment extends Fragment {

    private TextView dateView;
    private TextView titleView;
    private WebView bodyView;
    private LinearLayout buttonContainer;
    private Button actionButton;

    private Message message;
    private Date date = new Date();

    /**
     * Shared by all instances; the pattern gives the full weekday name, a two-digit day, the full
     * month name and a four-digit year in the default locale.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd.MMMM yyyy");

    /**
     * Empty constructor required by the fragment manager.
     */
    public MessageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments or without this key, message stays null and onCreateView leaves the
        // inflated layout unfilled.
        if (args != null && args.containsKey("message_parc")) {
            message = (Message) args.getParcelable("message_parc");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.whats_new_view_full_message, container, false);

        dateView = (TextView) rootView.findViewById(R.id.tv_date);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        bodyView = (WebView) rootView.findViewById(R.id.wv_body);
        buttonContainer = (LinearLayout) rootView.findViewById(R.id.button_container);
        actionButton = (Button) rootView.findViewById(R.id.bt_action);

        if (message != null) {
            // The single Date field is reused by setting its time rather than by allocating a new
            // Date for each view.
            date.setTime(message.getTimestamp());
            dateView.setText(dateFormat.format(date));
            titleView.setText(message.getTitle());

            // The fixed line "[$PROFILE$]: extended" is prepended to the stored body before
            // TemplateRenderer turns it into HTML with the default style.
            String body = TemplateRenderer.render("[$PROFILE$]: extended\n" + message.getBody(), TemplateStyles.defaultStyle);

            // Null base and history URLs; the rendered string is loaded as UTF-8 HTML.
            bodyView.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);

            final Context context = getContext();

            final Action[] actions = message.getActions();
            if (actions != null && actions.length > 0) {
                // Any actions after the first are ignored; with no actions the button keeps its
                // layout defaults and gets no listener.
                final Action action = actions[0];
                actionButton.setText(action.label);

                actionButton.setClickable(true);

                actionButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Toast.makeText(MessageFragment.this.getContext(), "Click!", Toast.LENGTH_SHORT).show();

                        // Action types other than "Update" and "HREF" match no case, so a click
                        // only shows the toast.
                        switch (action.type) {
                            case "Update":
                                try {
                                    // The target URI comes from MapAppSpecificsHolder, not from
                                    // action.value. Any exception, not only a missing activity, is
                                    // logged and shown as a toast.
                                    Uri marketUri = MapAppSpecificsHolder.getInstance(getContext()).getContentUri();

                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                                    startActivity(marketIntent);

                                } catch (Exception e) {
                                    AppLog.logException(e);
                                    Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case "HREF":
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // action.value is parsed as the URI to view; only
                                    // ActivityNotFoundException is caught here.
                                    intent.setData(Uri.parse(action.value));
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    AppLog.logException(e);
                                    Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }

                    }

                });

                // For updates the action value holds the version code; disable the button if it is already installed.
                if ("Update".equals(action.type)) {
                    try {
                        // Example: a value of "42" disables the button when the installed
                        // versionCode is 42 or higher, and leaves it enabled at 41. A non-numeric
                        // value or a failed package lookup is only logged, leaving the button
                        // enabled.
                        int versionCode = Integer.parseInt(action.value);
                        PackageManager packageManager = context.getPackageManager();
                        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

                        if (versionCode <= packageInfo.versionCode) {
                            actionButton.setEnabled(false);
                        }
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }

            // Runs each time the view is created with a message, including recreation after a
            // configuration change.
            MessageStore.getInstance(getContext()).markRead(message.getId());
        }
        return rootView;
    }
}

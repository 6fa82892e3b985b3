/*
 * Static helpers that turn string resources and arguments into text. getAppString does the
 * resource lookup that concatWithAppString and formatAppString build on; formatHtml and
 * formatAppString fill {0}-style placeholders with MessageFormat, and formatHtml then parses the
 * result as HTML.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.text.Html;

import java.text.MessageFormat;

/**
 * Helper class to make formatting of strings easier ...
 */
public class TextFormatter {

    public static final CharSequence formatHtml(final Context appCtx, final int msgResId, final Object... args) {
        // A null context yields empty text rather than an exception.
        if (appCtx == null) {
            return "";
        }
        return Html.fromHtml(MessageFormat.format(appCtx.getString(msgResId).toString(), args));
    }

    public static final String getAppString(final Context appCtx, final int msgResId) {
        // Without a usable context a fixed error string is returned, and the helpers built on this
        // method format or extend that string instead.
        if (appCtx == null || appCtx.getApplicationContext() == null) {
            return "err: frs!";
        }
        return appCtx.getApplicationContext().getResources().getString(msgResId);
    }

    public static final String concatWithAppString(final Context appCtx, final int msgResId, String... strings) {
        final StringBuilder sb = new StringBuilder(getAppString(appCtx, msgResId));
        for (String s : strings) {
            sb.append(s);
        }
        return sb.toString();
    }

    static final String formatMessage(final String format, final Object[] args) {
        return MessageFormat.format(format, args);
    }

    public static final String concatStrings(String s1, String... strings) {
        final StringBuilder sb = new StringBuilder(s1);
        for (String s : strings) {
            sb.append(s);
        }
        return sb.toString();
    }

    public static final String concatObjects(Object... objects) {
        final StringBuilder sb = new StringBuilder();
        for (Object o : objects) {
            if (o instanceof String) {
                sb.append(o);
            } else {
                // Non-String elements go through toString, so a null element throws
                // NullPointerException.
                sb.append(o.toString());
            }
        }
        return sb.toString();
    }

    /**
     * A resource "{0} of {1}" with arguments 3 and 5 gives "3 of 5".
     */
    public static final String formatAppString(final Context ctx, final int resId, final Object... args) {
        return formatMessage(getAppString(ctx, resId), args);
    }

}

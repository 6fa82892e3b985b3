package com.miberen.mapapp.whatsnew;

import android.text.Html;

import com.miberen.mapapp.whatsnew.markup.TemplateRenderer;
import com.miberen.mapapp.whatsnew.markup.TemplateStyles;

/**
 * Formats a message body for the message list: the rendered markup as styled text.
 */
final class MessageBodyFormatter {

    private MessageBodyFormatter() {
    }

    @SuppressWarnings("deprecation")
    static CharSequence format(String body) {
        CharSequence text = Html.fromHtml(TemplateRenderer.render(body, TemplateStyles.fragment));
        // the paragraphs end in line breaks, which the list item does not need
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(0, end);
    }
}

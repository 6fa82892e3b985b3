package com.miberen.mapapp.whatsnew.markup;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The HTML element names that message markup may hold.
 */
final class TagNames {

    /**
     * Elements passed through as HTML.
     */
    private static final HashSet<String> SUPPORTED = new HashSet<>(Arrays.asList(
            "a", "abbr", "acronym", "address", "b", "big", "blockquote", "br", "caption", "center", "cite",
            "code", "col", "colgroup", "dd", "del", "dfn", "div", "dl", "dt", "em", "font", "h1", "h2", "h3",
            "h4", "h5", "h6", "hr", "i", "img", "ins", "kbd", "li", "ol", "p", "pre", "q", "s", "samp",
            "small", "span", "strike", "strong", "sub", "sup", "table", "tbody", "td", "tfoot", "th", "thead",
            "tr", "tt", "u", "ul", "var"));

    /**
     * Elements a message must not run (scripts, forms, frames, page structure): they are known, but
     * only shown as text.
     */
    private static final HashSet<String> PARTIALLY_SUPPORTED = new HashSet<>(Arrays.asList(
            "applet", "base", "basefont", "bgsound", "blink", "body", "button", "embed", "fieldset", "form",
            "frame", "frameset", "head", "html", "iframe", "ilayer", "input", "isindex", "label", "layer",
            "legend", "link", "marquee", "meta", "noframes", "noscript", "object", "optgroup", "option",
            "param", "plaintext", "script", "select", "style", "textarea", "title", "xml"));

    private TagNames() {
    }

    /**
     * @param name a lower case element name.
     */
    static boolean isKnown(String name) {
        return SUPPORTED.contains(name) || PARTIALLY_SUPPORTED.contains(name);
    }

    /**
     * @param name a lower case element name.
     * @return {@code true} if the element is shown as text instead of being passed through.
     */
    static boolean isPartiallySupported(String name) {
        return PARTIALLY_SUPPORTED.contains(name);
    }
}

package com.miberen.mapapp.util;

import kotlin.text.StringsKt;

public final class MarkdownBuilder {

    private final StringBuilder sb;

    public MarkdownBuilder() {
        sb = new StringBuilder();
    }

    public void addParagraph(String paragraph) {
        // Each paragraph ends with a single newline, so consecutive paragraphs are not separated
        // by a blank line.
        sb.append(paragraph).append("\n");
    }

    /**
     * @param title The given value
     * @param hLvl  Each '#' matches on heading level
     */
    public void addHeading(String title, int hLvl) {
        sb.append(StringsKt.repeat("#", hLvl)).append(" ").append(title).append("\n");
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}

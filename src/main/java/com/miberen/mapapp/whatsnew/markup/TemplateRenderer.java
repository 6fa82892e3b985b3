/*
 * Renders message markup to HTML in one pass over the lines. Each line is tested against the block
 * kinds in a fixed order: end of quote, blank, fence, indented code, heading, rule, quote, list
 * item, then plain text. Open paragraphs, lists, items and quotes live in a State and reach its
 * output only when closed, each through appendInline. appendInline walks the characters and hands
 * markers to emphasis, link and angleBracket, which call back into appendInline for nested text.
 * The finished HTML is wrapped by the given TemplateStyles.
 */
package com.miberen.mapapp.whatsnew.markup;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders the Markdown-like markup of messages to HTML: paragraphs, headings (#), lists (-, *, +,
 * 1.), block quotes (&gt;), rules (---), indented code, emphasis (*, _, **, __), code spans (`),
 * links and images ([text](url), ![alt](url)), auto links (&lt;url&gt;, &lt;mail&gt;), HTML tags
 * ({@link TagNames}) and backslash escapes. A first line "[$PROFILE$]: extended" switches on the
 * extended profile: fenced code blocks (``` or ~~~) and strike-through (~~).
 */
public final class TemplateRenderer {

    /**
     * Compared with the trimmed first line only; when it matches, that line is skipped and never
     * rendered.
     */
    private static final String PROFILE_EXTENDED = "[$PROFILE$]: extended";

    /**
     * Group 1 is the level and group 2 the optional text, and closing hashes are dropped: "## Maps
     * ##" gives level 2 with text "Maps", while "#Maps" does not match because text needs
     * whitespace after the hashes.
     */
    private static final Pattern HEADING = Pattern.compile("^(#{1,6})(?:\\s+(.*?))?\\s*#*\\s*$");
    /**
     * The same character three or more times, spaces allowed between: "- - -" and "***" match,
     * "-*-" does not.
     */
    private static final Pattern RULE = Pattern.compile("^([-*_])(\\s*\\1){2,}$");
    /**
     * Whitespace after the marker is required, so "-foo" stays plain text.
     */
    private static final Pattern UNORDERED_ITEM = Pattern.compile("^[-*+]\\s+(.*)$");
    private static final Pattern ORDERED_ITEM = Pattern.compile("^\\d+\\.\\s+(.*)$");
    /**
     * Decimal, hex and named character references; a match is copied unchanged instead of escaping
     * its '&'.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#\\d+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");

    /**
     * The open blocks while the lines are read.
     */
    private static final class State {
        /**
         * Finished HTML; blocks are appended here only when they close.
         */
        final StringBuilder out = new StringBuilder();
        final boolean extended;
        /**
         * Lines of the open paragraph, shared by plain text and text inside a quote.
         */
        final StringBuilder paragraph = new StringBuilder();
        /**
         * "ul" or "ol" while a list is open, else null.
         */
        String listTag;
        /**
         * Text of the open list item, null when there is none; continuation lines are appended
         * until the item closes.
         */
        StringBuilder item;
        boolean quote;

        State(boolean extended) {
            this.extended = extended;
        }

        /**
         * An empty paragraph writes nothing, so this may be called any number of times.
         */
        void closeParagraph() {
            if (paragraph.length() > 0) {
                out.append("<p>");
                appendInline(out, paragraph.toString(), extended);
                out.append("</p>\n");
                paragraph.setLength(0);
            }
        }

        void closeItem() {
            if (item != null) {
                out.append("<li>");
                appendInline(out, item.toString(), extended);
                out.append("</li>\n");
                item = null;
            }
        }

        /**
         * The item is closed first so its li ends before the list's closing tag.
         */
        void closeList() {
            closeItem();
            if (listTag != null) {
                out.append("</").append(listTag).append(">\n");
                listTag = null;
            }
        }

        /**
         * The paragraph is flushed before the closing tag so quoted text ends inside the
         * blockquote.
         */
        void closeQuote() {
            if (quote) {
                closeParagraph();
                out.append("</blockquote>\n");
                quote = false;
            }
        }

        /**
         * The quote goes first so a paragraph inside it is closed within the blockquote.
         */
        void closeAll() {
            closeQuote();
            closeParagraph();
            closeList();
        }
    }

    private TemplateRenderer() {
    }

    public static String render(String text, TemplateStyles styles) {
        // CRLF and lone CR become LF; the -1 limit keeps trailing empty lines. A null text renders
        // as an empty one.
        final String[] lines = (text == null ? "" : text).replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        int i = 0;
        final boolean extended = lines.length > 0 && PROFILE_EXTENDED.equals(lines[0].trim());
        if (extended) {
            i = 1;
        }
        final State st = new State(extended);

        while (i < lines.length) {
            final String line = lines[i];
            final String trimmed = line.trim();

            // Any line not starting with '>', a blank one included, ends an open quote before it
            // is handled.
            if (st.quote && !trimmed.startsWith(">")) {
                st.closeQuote();
            }

            // A blank line ends the paragraph and the list, so the next item starts a new list.
            if (trimmed.isEmpty()) {
                st.closeParagraph();
                st.closeList();
                i++;
                continue;
            }

            // The closing fence only needs to start with the same three characters; without one,
            // the code runs to the end of the text and the extra i++ just ends the loop.
            if (extended && (trimmed.startsWith("```") || trimmed.startsWith("~~~"))) {
                st.closeAll();
                final String fence = trimmed.substring(0, 3);
                final String lang = MarkupParser.trimLeadingMarkers(trimmed);
                final StringBuilder code = new StringBuilder();
                i++;
                while (i < lines.length && !lines[i].trim().startsWith(fence)) {
                    code.append(lines[i]).append('\n');
                    i++;
                }
                appendCodeBlock(st.out, code.toString(), lang);
                i++;
                continue;
            }

            final boolean indented = line.startsWith("    ") || line.startsWith("\t");
            // Indented code only starts between blocks; after "Text", a line "    x" joins that
            // paragraph instead.
            if (indented && st.paragraph.length() == 0 && st.listTag == null && !st.quote) {
                final StringBuilder code = new StringBuilder();
                // Blank lines stay in the block; a tab strips one character and four spaces strip
                // four, and shorter blank lines become empty.
                while (i < lines.length && (lines[i].startsWith("    ") || lines[i].startsWith("\t") || lines[i].trim().isEmpty())) {
                    code.append(lines[i].startsWith("\t") ? lines[i].substring(1) : lines[i].length() >= 4 ? lines[i].substring(4) : "").append('\n');
                    i++;
                }
                // Trailing blank lines collapse to one newline: "a\n\n\n" becomes "a\n".
                appendCodeBlock(st.out, code.toString().replaceAll("\n+$", "\n"), null);
                continue;
            }

            // Matched on the trimmed line, so up to three leading spaces still give a heading;
            // four go to the code branch first.
            Matcher m = HEADING.matcher(trimmed);
            if (m.matches()) {
                st.closeAll();
                final int level = m.group(1).length();
                st.out.append("<h").append(level).append('>');
                appendInline(st.out, m.group(2) != null ? m.group(2) : "", extended);
                st.out.append("</h").append(level).append(">\n");
                i++;
                continue;
            }

            if (RULE.matcher(trimmed).matches()) {
                st.closeAll();
                st.out.append("<hr />\n");
                i++;
                continue;
            }

            // The quoted text is everything after the first '>' with leading whitespace removed:
            // "> > x" adds "> x" to the paragraph, whose '>' later renders as &gt;.
            if (trimmed.startsWith(">")) {
                if (!st.quote) {
                    st.closeParagraph();
                    st.closeList();
                    st.out.append("<blockquote>\n");
                    st.quote = true;
                }
                final String quoted = line.substring(line.indexOf('>') + 1).replaceFirst("^\\s+", "");
                // A line of only ">" ends the paragraph inside the quote, so the quote then holds
                // two paragraphs.
                if (quoted.trim().isEmpty()) {
                    st.closeParagraph();
                } else {
                    appendLine(st.paragraph, quoted);
                }
                i++;
                continue;
            }

            final Matcher um = UNORDERED_ITEM.matcher(trimmed);
            final Matcher om = ORDERED_ITEM.matcher(trimmed);
            // Unordered is tested first; an indented marker is never an item and falls through to
            // continuation text.
            final boolean unordered = um.matches() && !indented;
            final boolean ordered = !unordered && om.matches() && !indented;
            if (unordered || ordered) {
                st.closeParagraph();
                final String tag = unordered ? "ul" : "ol";
                // Switching between "-" and "1." items closes the list and opens one of the other
                // kind.
                if (!tag.equals(st.listTag)) {
                    st.closeList();
                    st.out.append('<').append(tag).append(">\n");
                    st.listTag = tag;
                }
                st.closeItem();
                st.item = new StringBuilder(unordered ? um.group(1) : om.group(1));
                i++;
                continue;
            }

            // Item continuations are trimmed, while paragraph lines keep their spaces for the
            // two-space line break in appendInline.
            if (st.item != null) {
                // a line right after an item continues it
                appendLine(st.item, trimmed);
            } else {
                appendLine(st.paragraph, line);
            }
            i++;
        }
        // Closes whatever is still open at the end of the text.
        st.closeAll();

        // The fragment style returns the HTML as it is; defaultStyle wraps it in a full page.
        return styles.frame(st.out);
    }

    /**
     * Lines are joined with '\n', which appendInline checks for forced line breaks.
     */
    private static void appendLine(StringBuilder sb, String line) {
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(line);
    }

    /**
     * The language, when not empty, becomes the class attribute; indented code passes null.
     */
    private static void appendCodeBlock(StringBuilder out, String code, String lang) {
        out.append("<pre><code");
        if (lang != null && !lang.isEmpty()) {
            out.append(" class=\"");
            MarkupParser.appendAttributeEscaped(out, lang, 0, lang.length());
            out.append('"');
        }
        out.append('>');
        MarkupParser.appendEscapedText(out, code, 0, code.length());
        out.append("</code></pre>\n");
    }

    /**
     * Renders the inline markup of one block.
     */
    private static void appendInline(StringBuilder sb, String s, boolean extended) {
        // Each case either consumes a construct and continues, or breaks so the character is
        // appended literally at the end of the loop.
        final int n = s.length();
        int i = 0;
        while (i < n) {
            final char c = s.charAt(i);
            switch (c) {
                case '\\':
                    if (i + 1 < n) {
                        // The next offset is one past the index appendEscapedChar returns.
                        i = MarkupParser.appendEscapedChar(sb, s.charAt(i + 1), i) + 1;
                    } else {
                        sb.append(c);
                        i++;
                    }
                    continue;
                case '`': {
                    final int end = s.indexOf('`', i + 1);
                    // A code span needs a closing backtick with at least one character between, so
                    // "``" stays literal.
                    if (end > i + 1) {
                        sb.append("<code>");
                        MarkupParser.appendEscapedText(sb, s, i + 1, end);
                        sb.append("</code>");
                        i = end + 1;
                        continue;
                    }
                    break;
                }
                case '*':
                case '_': {
                    // an underscore inside a word is a plain character
                    if (c == '_' && i > 0 && Character.isLetterOrDigit(s.charAt(i - 1))) {
                        break;
                    }
                    // A doubled marker means strong: "**b**" gives strong, "*b*" gives em. When
                    // the strong form fails, the single character is appended and the second one
                    // is tried as em.
                    final boolean strong = i + 1 < n && s.charAt(i + 1) == c;
                    final int next = emphasis(sb, s, i, strong ? (c == '*' ? "**" : "__") : String.valueOf(c), strong ? "strong" : "em", extended);
                    if (next != -1) {
                        i = next;
                        continue;
                    }
                    break;
                }
                case '~':
                    // Only the extended profile and only a doubled tilde; a single '~' is literal.
                    if (extended && i + 1 < n && s.charAt(i + 1) == '~') {
                        final int next = emphasis(sb, s, i, "~~", "del", true);
                        if (next != -1) {
                            i = next;
                            continue;
                        }
                    }
                    break;
                case '!':
                    // '!' starts an image only when '[' follows directly; link is called at that
                    // '['.
                    if (i + 1 < n && s.charAt(i + 1) == '[') {
                        final int next = link(sb, s, i + 1, true, extended);
                        if (next != -1) {
                            i = next;
                            continue;
                        }
                    }
                    break;
                case '[': {
                    final int next = link(sb, s, i, false, extended);
                    if (next != -1) {
                        i = next;
                        continue;
                    }
                    break;
                }
                case '<': {
                    final int next = angleBracket(sb, s, i);
                    if (next != -1) {
                        i = next;
                        continue;
                    }
                    // A '<' that is no comment, auto link or tag is escaped.
                    sb.append("&lt;");
                    i++;
                    continue;
                }
                case '>':
                    sb.append("&gt;");
                    i++;
                    continue;
                case '&': {
                    final Matcher m = ENTITY.matcher(s);
                    // The entity must begin exactly at i: "&copy;" is kept, "AT&T" becomes
                    // "AT&amp;T".
                    if (m.find(i) && m.start() == i) {
                        sb.append(m.group());
                        i = m.end();
                    } else {
                        sb.append("&amp;");
                        i++;
                    }
                    continue;
                }
                case '\n':
                    // two spaces at the end of a line force a line break
                    if (i >= 2 && s.charAt(i - 1) == ' ' && s.charAt(i - 2) == ' ') {
                        // Trailing spaces already written are removed before the break; the
                        // newline itself is still appended below.
                        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') {
                            sb.setLength(sb.length() - 1);
                        }
                        sb.append("<br />");
                    }
                    break;
                default:
                    break;
            }
            sb.append(c);
            i++;
        }
    }

    /**
     * Emphasis from the marker at i to the next equal marker.
     *
     * @return the offset after the closing marker, or -1 if there is none.
     */
    private static int emphasis(StringBuilder sb, String s, int i, String marker, String tag, boolean extended) {
        final int from = i + marker.length();
        // The opening marker must be followed by non-whitespace, so "* a*" is not emphasis.
        if (from >= s.length() || Character.isWhitespace(s.charAt(from))) {
            return -1;
        }
        final int end = s.indexOf(marker, from);
        // Empty content is rejected: for "****" the search from offset 2 finds "**" at 2, so -1.
        if (end <= from) {
            return -1;
        }
        sb.append('<').append(tag).append('>');
        // The inner text is rendered again, so emphasis can hold links or other emphasis.
        appendInline(sb, s.substring(from, end), extended);
        sb.append("</").append(tag).append('>');
        return end + marker.length();
    }

    /**
     * A link [text](url "title") or, as image, [alt](url) starting at the '[' at i.
     *
     * @return the offset after the link, or -1 if there is none.
     */
    private static int link(StringBuilder sb, String s, int i, boolean image, boolean extended) {
        final StringBuilder text = new StringBuilder();
        final int close = MarkupParser.copyBracketed(text, s, i + 1);
        // '(' must follow ']' directly: "[a] (b)" is not a link.
        if (close == -1 || close + 1 >= s.length() || s.charAt(close + 1) != '(') {
            return -1;
        }
        final StringBuilder url = new StringBuilder();
        int end = MarkupParser.copyArgument(url, s, close + 2);
        // When the url stops at a space, a title follows and the link ends at the next ')'; the
        // title is not written.
        if (end != -1 && s.charAt(end) == ' ') {
            // a title follows the url
            end = s.indexOf(')', end);
        }
        if (end == -1) {
            return -1;
        }
        final String href = url.toString();
        // Alt text is escaped as a plain attribute, while link text is rendered inline and may
        // hold emphasis.
        if (image) {
            sb.append("<img src=\"");
            MarkupParser.appendAttributeEscaped(sb, href, 0, href.length());
            sb.append("\" alt=\"");
            MarkupParser.appendAttributeEscaped(sb, text.toString(), 0, text.length());
            sb.append("\" />");
        } else {
            sb.append("<a href=\"");
            MarkupParser.appendAttributeEscaped(sb, href, 0, href.length());
            sb.append("\">");
            appendInline(sb, text.toString(), extended);
            sb.append("</a>");
        }
        return end + 1;
    }

    /**
     * An auto link, an HTML comment or an HTML tag at the '&lt;' at i.
     *
     * @return the offset after it, or -1 if there is none.
     */
    private static int angleBracket(StringBuilder sb, String s, int i) {
        final int n = s.length();
        // Comments are copied unchanged; an unclosed one returns -1, so its '<' becomes &lt;.
        if (s.startsWith("<!--", i)) {
            final int end = s.indexOf("-->", i + 4);
            if (end == -1) {
                return -1;
            }
            sb.append(s, i, end + 3);
            return end + 3;
        }
        final int gt = s.indexOf('>', i + 1);
        // The inner text must not be empty, so "<>" is no auto link.
        if (gt > i + 1) {
            final String inner = s.substring(i + 1, gt);
            // Only http and https urls without spaces become auto links.
            if (inner.indexOf(' ') == -1 && (inner.startsWith("http://") || inner.startsWith("https://"))) {
                sb.append("<a href=\"");
                MarkupParser.appendAttributeEscaped(sb, inner, 0, inner.length());
                sb.append("\">");
                MarkupParser.appendEscapedText(sb, inner, 0, inner.length());
                sb.append("</a>");
                return gt + 1;
            }
            // A mail address has an '@' that is not first, and no space or colon.
            if (inner.indexOf(' ') == -1 && inner.indexOf('@') > 0 && inner.indexOf(':') == -1) {
                // mail addresses are written as entities, which keeps them from simple scrapers
                final String mailto = "mailto:" + inner;
                sb.append("<a href=\"");
                MarkupParser.appendRandomlyEscaped(sb, mailto, 0, mailto.length());
                sb.append("\">");
                MarkupParser.appendRandomlyEscaped(sb, inner, 0, inner.length());
                sb.append("</a>");
                return gt + 1;
            }
        }
        // A tag needs a letter or '/' right after the '<'; a failing name read returns -1 so the
        // '<' is escaped.
        if (i + 1 < n && (Character.isLetter(s.charAt(i + 1)) || s.charAt(i + 1) == '/')) {
            final StringBuilder name = new StringBuilder();
            try {
                MarkupParser.appendTagName(name, s.substring(i));
            } catch (StringIndexOutOfBoundsException e) {
                return -1;
            }
            final StringBuilder tag = new StringBuilder();
            // The lower-cased name is checked against TagNames in Locale.ROOT, so the device
            // locale cannot change the letters.
            final int end = MarkupParser.parseTag(tag, s, i, TagNames.isKnown(name.toString().toLowerCase(Locale.ROOT)));
            if (end == -1) {
                return -1;
            }
            sb.append(tag);
            return end + 1;
        }
        // Anything else returns -1 and the caller writes &lt;.
        return -1;
    }
}

package com.miberen.mapapp.whatsnew.markup;

import java.util.Locale;

/**
 * Static helpers that scan one line of markup. Methods that return an offset return -1 when the
 * scan runs off the end of the line.
 */
class MarkupParser {

    /**
     * Seeded from the clock, so the random sequence differs on each process start.
     */
    private static int seed = (int) System.nanoTime();

    /**
     * Linear congruential pseudo random number generator.
     *
     * @return 0-1023
     */
    public static final int nextRandom() {
        // Int arithmetic wraps, so this steps modulo 2^32.
        seed = seed * 1664525 + 1013904223;
        // Unsigned shift by 22 keeps the top 10 bits, giving 0..1023. The high bits are used
        // because the low bits of a power-of-two LCG repeat with short periods.
        return seed >>> (32 - 10);
    }

    /**
     * Skip the whitespace in the given string starting at the given offset, return the first non whitespace offset. Return -1 if at EOF
     */
    public static final int skipWhitespace(String line, int offset) {
        // Only space and newline are skipped; tabs and '\r' stop the scan.
        while (offset < line.length() && (line.charAt(offset) == ' ' || line.charAt(offset) == '\n')) {
            offset++;
        }
        // Also -1 when the offset already starts at or past the end.
        return offset < line.length() ? offset : -1;
    }

    /**
     * Writes an escapable markup character as is and returns the offset of that character; any other character
     * only gets the preceding backslash written and the offset stays on the backslash.
     */
    public static final int appendEscapedChar(StringBuilder sb, char escaped, int offset) {
        // The offset passed in is the backslash. Returning offset+1 leaves the caller on the
        // escaped character, which its loop then steps past. For example "\(" writes "(", while
        // "\a" writes "\" and then the loop copies "a" normally.
        switch (escaped) {
            case '(':
                // fall trough
            case ')':
                // fall trough
            case '<':
                // fall trough
            case '>':
                // fall trough
            case '{':
                // fall trough
            case '}':
                // fall trough
            case '"':
                // fall trough
            case '\'':
                // fall trough
            case '-':
                // fall trough
            case '+':
                // fall trough
            case '*':
                // fall trough
            case '!':
                // fall trough
            case '#':
                // fall trough
            case '.':
                // fall trough
            case '[':
                // fall trough
            case ']':
                // fall trough
            case '\\':
                // fall trough
            case '`':
                // fall trough
            case '_':
                // fall trough
            case '^':
                sb.append(escaped);
                offset += 1;
                break;
            default:
                sb.append('\\');
        }
        return offset;
    }

    /**
     * Starts just after an opening '(' and stops on the matching ')' or on a space at the outer
     * level. Neither terminator is written, but nested brackets are. For example "a(b) c" copies
     * "a(b)" and returns the offset of the space.
     */
    public static final int copyArgument(StringBuilder sb, String line, int offset) {
        boolean done = false;
        int bracketLevel = 1; // Starting at the opening bracket we are already one level into the nested structure
        while (offset < line.length() && !done) {
            final char current = line.charAt(offset);
            // A backslash as the last character is copied as a plain character.
            if (current == '\\' && (offset + 1) < line.length()) {
                // escaped character
                offset = appendEscapedChar(sb, line.charAt(offset + 1), offset);
            } else {
                // Check if we are at the end
                switch (current) {
                    case ')':
                        bracketLevel -= 1;
                        if (bracketLevel == 0) {
                            done = true;
                        }
                        break;
                    case '(':
                        // Nested Argument
                        bracketLevel += 1;
                        break;
                    case ' ':
                        // Reached end of Argument, stop here
                        if (bracketLevel == 1) {
                            done = true;
                        }
                        break;
                }
                // Still inside the Tag, append the character
                if (!done) {
                    sb.append(current);
                }
            }
            // Stay on the terminating character, otherwise move on
            if (!done) {
                offset += 1;
            }
        }
        // The offset stays on the terminator, so -1 means no terminator was found.
        return (offset == line.length()) ? -1 : offset;
    }

    /**
     * Escape rules are the same as in copyArgument, so an escaped endChar is copied instead of
     * ending the scan.
     */
    public static final int copyUntilChar(StringBuilder sb, String line, int offset, char endChar) {
        boolean done = false;
        while (offset < line.length() && !done) {
            final char current = line.charAt(offset);
            if (current == '\\' && (offset + 1) < line.length()) {
                // escaped (could also be the endcChar if unwanted!)
                offset = appendEscapedChar(sb, line.charAt(offset + 1), offset);
            } else {
                // Check if we are at the end
                if (current == endChar) {
                    done = true;
                } else {
                    sb.append(current);
                }
            }
            // Stay on the terminating character, otherwise move on
            if (!done) {
                offset += 1;
            }
        } // end while loop over all the characters in the tag, can hit EOF
        return (offset == line.length()) ? -1 : offset;
    }

    /**
     * The offset must point at '<'. Returns the offset of the closing '>', or of '!' for a
     * comment, or -1 on any parse failure.
     */
    public static final int parseTag(StringBuilder sb, String line, int offset, boolean isKnown) {
        try {
            boolean closingTag = false;
            int end = -1;
            // Take note if this is a closing tag
            offset += 1;
            if (line.charAt(offset) == '/') {
                closingTag = true;
                offset += 1;
            } else if (line.charAt(offset) == '!') {
                // Comment!
                sb.append("<!");
                // Only "<!" is written; the caller handles the rest of the comment.
                return offset;
            }
            if (isKnown) {
                // Read tag name until we hit a space... or the end ">"
                final StringBuilder tag = new StringBuilder();
                // The tag name ends at a space, '/' or '>', so both "<br/>" and "</b>" stop right
                // after the name.
                end = copyUntilAnyCharQuoted(tag, line, offset, ' ', '/', '>');
                if (end == -1) {
                    return -1;
                }
                // See if the tag is not fully supported
                final String tagStr = tag.toString().trim().toLowerCase(Locale.ROOT);
                // The lowercased, trimmed form is used only for the lookup; the name is appended
                // as read.
                final boolean partiallySupported = TagNames.isPartiallySupported(tagStr);
                // For partially supported tags only the opening bracket is escaped, so the tag
                // shows as text.
                sb.append(partiallySupported ? "&lt;" : "<");
                if (closingTag) {
                    sb.append('/');
                }
                sb.append(tag);
            } else {
                // We didn't read a known tag, just copy this as is
                sb.append('<');
                if (closingTag) {
                    sb.append('/');
                }
                // Copy all the characters as is in a quoted fashion until we reach EOF or a terminator
                end = copyUntilAnyCharQuoted(sb, line, offset, ' ', '/', '>');
            }
            if (end == -1) {
                return -1;
            }
            // Append the rest (attributes) as is taking into account string tokens
            end = copyUntilAnyCharQuoted(sb, line, end, '/', '>');
            // If the tag ends with "/>" write it as " />"
            if (line.charAt(end) == '/') {
                sb.append(" /");
                end += 1;
                end = copyUntilAnyCharQuoted(sb, line, end, '>');
                if (end == -1) {
                    return -1;
                }
            }
            // Append ">" and we are done
            if (line.charAt(end) == '>') {
                sb.append('>');
                // Returns the offset of '>' so that the caller resumes after it.
                return end;
            }
            // We had something unexpected, abort as General Failure
        } catch (StringIndexOutOfBoundsException e) {
            // Malformed tag empty tag at the end of the paragraph
        }
        return -1; // Parse Error
    }

    /**
     * Same as copyUntilChar, but with a set of terminators. With no terminators it copies to the
     * end and returns -1.
     */
    public static final int copyUntilAnyChar(StringBuilder sb, String line, int offset, char... terminators) {
        boolean done = false;
        while (offset < line.length() && !done) {
            final char current = line.charAt(offset);
            if (current == '\\' && (offset + 1) < line.length()) {
                // escaped (could also be the endcChar if unwanted!)
                offset = appendEscapedChar(sb, line.charAt(offset + 1), offset);
            } else {
                // Check if we are at the end
                boolean endCharHit = false;
                for (int i = 0; i < terminators.length; i++) {
                    if (current == terminators[i]) {
                        endCharHit = true;
                        break;
                    }
                }
                // Still inside the Tag, append the character
                if (endCharHit) {
                    done = true;
                } else {
                    sb.append(current);
                }
            }
            // Stay on the terminating character, otherwise move on
            if (!done) {
                offset += 1;
            }
        } // end while loop over all the characters in the tag, can hit EOF
        return (offset == line.length()) ? -1 : offset;
    }

    /**
     * Removes leading whitespace, backticks and tildes, e.g. "``` java" becomes "java". Trailing
     * whitespace is trimmed too.
     */
    public static final String trimLeadingMarkers(String line) {
        for (int i = 0; i < line.length(); i++) {
            final char current = line.charAt(i);
            if (Character.isWhitespace(current) || current == '`' || current == '~') {
                continue;
            }
            // Got something different, return what is left
            line = line.substring(i);
            line = line.trim();
            return line;
        }
        // An empty line, or one made only of markers, gives "".
        return "";
    }

    /**
     * Decimal code of one UTF-16 char, e.g. '@' becomes "&#64;".
     */
    public static final void appendNumericEntity(StringBuilder sb, char c) {
        sb.append("&#");
        sb.append((int) c);
        sb.append(';');
    }

    /**
     * The line must start with '<', optionally followed by '/'. A non-alphanumeric character must
     * follow the name, or charAt throws at the end of the line.
     */
    public static final void appendTagName(StringBuilder sb, String line) {
        int offset = 1;
        if (line.charAt(offset) == '/') {
            offset += 1;
        }
        while (Character.isLetterOrDigit(line.charAt(offset))) {
            sb.append(line.charAt(offset));
            offset += 1;
        }
    }

    /**
     * Escapes only <, > and &; quotes pass through unchanged, so this is for element text. The end
     * index is exclusive.
     */
    public static final void appendEscapedText(StringBuilder sb, String line, int start, int end) {
        for (int i = start; i < end; i += 1) {
            final char curChar = line.charAt(i);
            switch (curChar) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                default:
                    sb.append(curChar);
                    break;
            }
        }
    }

    /**
     * Starts just after '[' and stops on the matching ']', which is not written. Nested brackets
     * are kept and newlines become spaces. Backslashes get no special handling here.
     */
    public static final int copyBracketed(final StringBuilder sb, final String line, int offset) {
        boolean done = false;
        int bracketLevel = 1; // starting we are 1 level deep
        // Copy until we hit a matching ] if the line ends we are done
        while (offset < line.length() && !done) {
            final char current = line.charAt(offset);
            switch (current) {
                case '[':
                    bracketLevel += 1;
                    sb.append(current);
                    break;
                case '\n':
                    sb.append(' ');
                    break;
                case ']':
                    bracketLevel -= 1;
                    if (bracketLevel == 0) {
                        done = true;
                    } else {
                        sb.append(current);
                    }
                    break;
                default:
                    sb.append(current);
                    break;
            }
            // move to the next character, stay on the matching ]
            if (!done) {
                offset += 1;
            }
        } // end of while loop over remaining characters
        return offset >= line.length() ? -1 : offset;
    }

    /**
     * No escape handling: a backslash is copied like any other character and cannot hide endChar.
     */
    public static final int copyUntilCharPlain(StringBuilder sb, String line, int offset, char endChar) {
        boolean done = false;
        while (offset < line.length() && !done) {
            final char current = line.charAt(offset);
            if (current == endChar) {
                done = true;
            } else {
                sb.append(current);
                offset += 1;
            }
        } // end while loop over all the characters in the tag, can hit EOF
        return (offset == line.length()) ? -1 : offset;
    }

    /**
     * Terminators inside a '...' or "..." token are ignored. For example, with terminator '>',
     * a="x>y"> copies a="x>y" and returns the offset of the last '>'.
     */
    public static final int copyUntilAnyCharQuoted(StringBuilder sb, String line, int offset, char... terminators) {
        boolean done = false;
        // 0 means the scan is not inside a quoted token; otherwise it holds the quote char that
        // closes it.
        char inStringToken = 0;
        while (offset < line.length() && !done) {
            final char current = line.charAt(offset);
            // Only track this if we are inside a quoted string, otherwise skip
            if (inStringToken != 0) {
                // See if this is escaped
                if (current == '\\') {
                    sb.append(current);
                    // Advance to the next character
                    offset += 1;
                    // Avoid reading past EOF
                    if (offset == line.length()) {
                        // A trailing backslash ends the loop, so the method returns -1.
                        continue;
                    }
                    // Copy the escaped character as is and move past it
                    sb.append(line.charAt(offset));
                    offset += 1;
                    continue;
                } else if (current == inStringToken) {
                    inStringToken = 0;
                    sb.append(current);
                    // Advance to the next character
                    offset += 1;
                    continue;
                }
            }
            // Check if we hit a string token
            if (inStringToken == 0 && (current == '"' || current == '\'')) {
                // Keep going until we don't see the end token again
                inStringToken = current;
            } else if (inStringToken == 0) {
                // Not inside a quoted string, so check the terminators
                boolean endCharHit = false;
                for (int i = 0; i < terminators.length; i++) {
                    if (current == terminators[i]) {
                        endCharHit = true;
                        break;
                    }
                }
                if (endCharHit) {
                    done = true;
                    continue;
                }
            }
            // Still good, append the character
            sb.append(current);
            // Advance to the next character
            offset += 1;
        } // end while loop over all the characters in the tag, can hit EOF
        // Also -1 when the line ends inside an unclosed quote.
        return (offset == line.length()) ? -1 : offset;
    }

    /**
     * Lowercase hex without padding, e.g. '<' becomes "&#x3c;".
     */
    public static final void appendHexEntity(StringBuilder sb, char c) {
        sb.append("&#x");
        sb.append(Integer.toHexString(c));
        sb.append(';');
    }

    /**
     * Unlike appendEscapedText, this also escapes both quote kinds, so the result fits inside
     * either kind of attribute delimiter.
     */
    public static final void appendAttributeEscaped(StringBuilder sb, String line, int start, int end) {
        for (int i = start; i < end; i += 1) {
            final char curChar = line.charAt(i);
            switch (curChar) {
                case '"':
                    // quotation mark
                    sb.append("&quot;");
                    break;
                case '\'':
                    // apostrophe
                    sb.append("&apos;");
                    break;
                case '>':
                    // greater-than sign
                    sb.append("&gt;");
                    break;
                case '<':
                    // less-than sign
                    sb.append("&lt;");
                    break;
                case '&':
                    // ampersand
                    sb.append("&amp;");
                    break;
                default:
                    sb.append(curChar);
                    break;
            }
        }
    }

    /**
     * A random number is drawn for every char, before the switch. The chars listed below are never
     * written literally: they get a decimal entity below 512, otherwise a hex entity. Other chars
     * stay literal only below 32 (32 of 1024). They get a decimal entity for 32..519 and a hex
     * entity for 520..1023. The output changes on every call but decodes to the same text.
     */
    public static final void appendRandomlyEscaped(StringBuilder sb, String line, int start, int end) {
        for (int i = start; i < end; i += 1) {
            final int randomNr = nextRandom();
            final char curChar = line.charAt(i);
            switch (curChar) {
                case '<':
                    // fall trough
                case '>':
                    // fall trough
                case '"':
                    // fall trough
                case '\'':
                    // fall trough
                case '@':
                    // fall trough
                case '&':
                    if (randomNr < 512) {
                        appendNumericEntity(sb, curChar);
                        break;
                    }
                    appendHexEntity(sb, curChar);
                    break;
                default:
                    if (randomNr < 32) {
                        sb.append(curChar);
                    } else if (randomNr < 520) {
                        appendNumericEntity(sb, curChar);
                    } else {
                        appendHexEntity(sb, curChar);
                    }
                    break;
            }
        }
    }

}

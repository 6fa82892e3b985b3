/*
 * Returns strings from an encoded table by index, decoding each with ROT47. Indexes up to
 * splitIndex get a shared decoded prefix prepended; later ones are decoded alone.
 */
package com.miberen.mapapp;

class StringLookup {
    private static String prefix = "9EEADi^^E4]2E=@8:D]4@>igccb^2E=@8:D0H63^";

    private static String table[] = new String[]{";D@?^v6Ew6:89E]24E:@?",
            ";D@?^v6Et=6G2E:@?!C@7:=6]24E:@?",
            ";D@?^v6Et=6G2E:@?u@Cu:=6]24E:@?",
            ";D@?^v6Ep=EDu@C!@:?ED]24E:@?",
            "2A:^%C24<&A=@25]24E:@?",
            "2A:^p55(2JA@:?E]24E:@?",
            ";D@?^%:=6$6CG6Cx?56I]24E:@?",
            ";D@?^8ED]24E:@?",
            "2E=_8`D",
            "9EEAi^^>2ADg]2E=@8:D]4@>ighgh^C@FE6n"
    };
    /**
     * Inclusive boundary: ids 0 to 7 get the prefix, while ids 8 and 9 do not.
     */
    private static int splitIndex = 7;

    // Entries up to splitIndex are prefixed with the decoded prefix.
    String getString(int id) {
        int l = table.length;
        // Out-of-range ids, including negatives, yield null rather than an exception.
        if (id < 0 || id >= l) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();
            if (id <= splitIndex) {
                sb.append(rot47Decode(prefix));
                sb.append(rot47Decode(table[id]));
            } else {
                sb.append(rot47Decode(table[id]));
            }

            return sb.toString();
        }
    }

    /**
     * ROT47 rotates printable ASCII 33 to 126 by 47 within that 94-character range and copies
     * other characters unchanged; applying it twice restores the input.
     */
    private char[] rot47Decode(String input) {
        int length = input.length();
        char[] result = new char[length];
        for (int i = 0; i < length; ++i) {
            int current = input.charAt(i);
            if (current < 33 || current > 126) {
                result[i] = (char) current;
                continue;
            }
            current -= 47;
            // Wraps back into range, for example 50 becomes 3 after subtracting 47, then 97 after
            // adding 94; 126 simply becomes 79.
            if (current < 33) current += 94;
            result[i] = (char) current;
        }
        return result;
    }
}

package com.miberen.mapapp.util;

import java.util.Hashtable;
import java.util.Map;

public class MgrsFormatter extends GridCoord {

    private LetterTables letters = new LetterTables();

    public MgrsFormatter() {
        // MGRS truncates: a coordinate names the square it lies in, so 99999.6 m stays in the
        // square below instead of rounding into the next one.
        setRounding(Rounding.floor);
        // An empty separator makes the separator appends add nothing; a non-empty one goes
        // between zone, square letters, easting and northing.
        separator = "";
    }

    public String toString() {
        // Rounded values feed only the letter lookup, which uses just their whole 100 km part.
        double east100k = applyRounding(easting);
        double north100k = applyRounding(northing);

        String letter100kID = letters.columnLetter(zone, east100k) + letters.rowLetter(zone, north100k);

        // Left-padded and then cut to its last five characters, e.g. "123" becomes "00000123" and
        // then "00123"; "512345" becomes "12345", because the 100 km digit is carried by the
        // column letter.
        String e = formatCoord(easting);
        if (e.length() < 5)
            e = "00000" + e;
        e = e.substring(e.length() - 5);
        String n = formatCoord(northing);
        // Four zeros are enough here because the prefix is added only when the string is shorter
        // than five, e.g. "1" becomes "00001".
        if (n.length() < 5)
            n = "0000" + n;
        n = n.substring(n.length() - 5);

        StringBuilder sb = new StringBuilder();
        sb.append(PAD_FORMAT.format(zone)).append(band);

        // A null separator skips the join entirely.
        if (separator != null)
            sb.append(separator);

        sb.append(letter100kID);

        if (separator != null)
            sb.append(separator);

        sb.append(e);

        if (separator != null)
            sb.append(separator);

        sb.append(n);

        return sb.toString();
    }

    /**
     * Helper class for letter-tables. this is needed to display MGRS-Strings...
     */
    private static class LetterTables {

        private Map<Integer, String> primaryLetters;
        private Map<Integer, String> secondaryLetters;

        private LetterTables() {
            primaryLetters = new Hashtable<>();

            primaryLetters.put(1, "A");
            primaryLetters.put(2, "B");
            primaryLetters.put(3, "C");
            primaryLetters.put(4, "D");
            primaryLetters.put(5, "E");
            primaryLetters.put(6, "F");
            primaryLetters.put(7, "G");
            primaryLetters.put(8, "H");
            primaryLetters.put(9, "J");
            primaryLetters.put(10, "K");
            primaryLetters.put(11, "L");
            primaryLetters.put(12, "M");
            primaryLetters.put(13, "N");
            primaryLetters.put(14, "P");
            primaryLetters.put(15, "Q");
            primaryLetters.put(16, "R");
            primaryLetters.put(17, "S");
            primaryLetters.put(18, "T");
            primaryLetters.put(19, "U");
            primaryLetters.put(20, "V");
            primaryLetters.put(21, "W");
            primaryLetters.put(22, "X");
            primaryLetters.put(23, "Y");
            primaryLetters.put(24, "Z");

            secondaryLetters = new Hashtable<>();
            secondaryLetters.put(0, "V");
            secondaryLetters.put(1, "A");
            secondaryLetters.put(2, "B");
            secondaryLetters.put(3, "C");
            secondaryLetters.put(4, "D");
            secondaryLetters.put(5, "E");
            secondaryLetters.put(6, "F");
            secondaryLetters.put(7, "G");
            secondaryLetters.put(8, "H");
            secondaryLetters.put(9, "J");
            secondaryLetters.put(10, "K");
            secondaryLetters.put(11, "L");
            secondaryLetters.put(12, "M");
            secondaryLetters.put(13, "N");
            secondaryLetters.put(14, "P");
            secondaryLetters.put(15, "Q");
            secondaryLetters.put(16, "R");
            secondaryLetters.put(17, "S");
            secondaryLetters.put(18, "T");
            secondaryLetters.put(19, "U");
            secondaryLetters.put(20, "V");
        }

        /**
         * Column index = 8 × ((zone − 1) mod 3) + easting / 100 km, floored, e.g. zone 32 and
         * 512345 m give 8 + 5.12345 = 13.12 → 13 → "N".
         */
        private String columnLetter(int zone, double e100k) {
            int l = (int) Math.floor(8 * ((zone - 1) % 3) + 1 + (e100k / 100000) - 1);
            return primaryLetters.get(l);
        }

        private String rowLetter(int zone, double n100k) {

            // Row index = (1 + 5 × ((zone − 1) mod 2) + whole 100 km of northing) mod 20, e.g.
            // zone 32 and 5345678 m give (1 + 5 + 53) mod 20 = 19 → "U"; a negative remainder is
            // moved up by 20.
            int l = (1 + 5 * ((zone - 1) % 2) + ((int) (n100k / 100000))) % 20;

            if (l < 0) {
                l += 20;
            }
            return secondaryLetters.get((int) Math.floor(l));
        }
    }
}

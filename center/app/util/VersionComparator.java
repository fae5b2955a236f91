/*
 * Orders version strings such as "1.2.0-SNAPSHOT" by cutting them at dots and hyphens, turning
 * each piece into typed tokens and comparing the two token lists pairwise from the left. Tokens of
 * different kinds rank by type index: Text 1, SNAPSHOT 2, end of list (EMPTY) 3, Suffix 4, Number
 * 5. Tokens of the same valued kind compare by value. One shared instance is handed out, as the
 * constructor is private.
 */
package util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import play.Logger;

@SuppressFBWarnings(
    value = "SE_COMPARATOR_SHOULD_BE_SERIALIZABLE",
    justification = "no need to serialize this comparator")
public class VersionComparator implements Comparator<String> {

    /**
     * Different kinds compare by type index alone; Text, Suffix and Number override compareTo only
     * for a token of their own class.
     */
    private static abstract class Token implements Comparable<Token> {
        public int compareTo(Token o) {
            return getTypeIndex() - o.getTypeIndex();
        }

        protected abstract int getTypeIndex();
    }

    private static final VersionComparator INSTANCE = new VersionComparator();

    public static VersionComparator getInstance() {
        return INSTANCE;
    }

    private VersionComparator() {}
    
    public int compare(String version1, String version2) {
        return compare(parse(version1), parse(version2));
    }

    /**
     * Walks both lists in step, padding the shorter with EMPTY, and returns the first non-zero
     * comparison. Example: "1.0" against "1.0.1" reaches EMPTY (3) against Number (5) and returns
     * -2.
     */
    private static int compare(List<Token> l1, List<Token> l2) {
        Iterator<Token> it1 = l1.iterator();
        Iterator<Token> it2 = l2.iterator();

        int result = 0;

        do {
            Token t1 = it1.hasNext() ? it1.next() : EMPTY;
            Token t2 = it2.hasNext() ? it2.next() : EMPTY;

            // Without this stop, two exhausted lists would compare EMPTY to EMPTY as 0 and loop
            // forever.
            if (t1 == EMPTY && t2 == EMPTY) {
                return 0;
            }

            result = t1.compareTo(t2);
            Logger.trace("compare %s <> %s => %d", t1, t2, result);
        } while (result == 0);

        return result;
    }

    private static List<Token> parse(String version) {
        List<Token> result = new ArrayList<Token>();

        Scanner s = new Scanner(version).useDelimiter("[\\.-]");
        while (s.hasNext()) {
            parse(s.next(), result);
        }

        Logger.trace("parse %s -> %s", version, result);
        return result;
    }

    private static void parse(String str, List<Token> result) {
        parse(str, result, false);
    }

    private static void parse(String str, List<Token> result, boolean suffix) {
        if ("SNAPSHOT".equals(str)) {
            result.add(SNAPSHOT);
            return;
        }

        // A digit-only piece beyond int range also fails here; getNonDigitIndex then finds -1 and
        // it is kept as Text.
        try {
            int i = Integer.parseInt(str);
            result.add(new Number(i));
            return;
        } catch (NumberFormatException e) {
            // not a plain number, split it up below
        }

        int i = getDigitIndex(str);
        if (i == -1) {
            if (suffix) {
                result.add(new Suffix(str));
            } else {
                result.add(new Text(str));
            }
            return;
        }

        // Leading non-digits are split off first, so "rc2" yields Text "rc" then Number 2; the
        // suffix flag is not passed on.
        if (i != 0) {
            parse(str.substring(0, i), result);
            parse(str.substring(i), result);
            return;
        }

        int j = getNonDigitIndex(str);
        if (j == -1) {
            result.add(new Text(str));
            return;
        }

        // A leading digit run is split off, so "2rc" gives Number 2 and Suffix "rc", while "2rc3"
        // gives Number 2, Text "rc", Number 3, since the suffix flag only survives when the rest
        // has no digits.
        parse(str.substring(0, j), result);
        parse(str.substring(j), result, true);
    }

    private static class Text extends Token {
        private String value;

        public Text(String value) {
            this.value = value;
        }

        @Override
        public int compareTo(Token o) {
            if (o instanceof Text) {
                return value.compareTo(((Text) o).value);
            }
            return super.compareTo(o);
        }

        @Override
        protected int getTypeIndex() {
            return 1;
        }

        @Override
        public String toString() {
            return new StringBuilder("Text[").append(value).append("]").toString();
        }
    }

    /**
     * Ranks below end of list, so "1.0-SNAPSHOT" sorts before "1.0" but after "1.0-beta".
     */
    private static final Token SNAPSHOT = new Token() {
        @Override
        protected int getTypeIndex() {
            return 2;
        }
        
        @Override
        public String toString() {
            return "SNAPSHOT";
        }
    };

    /**
     * Stands in once a list runs out; it beats Text and SNAPSHOT but loses to Suffix and Number,
     * so "1.2rc" sorts after "1.2".
     */
    private static final Token EMPTY = new Token() {
        @Override
        protected int getTypeIndex() {
            return 3;
        }
        
        @Override
        public String toString() {
            return "Empty";
        }
    };

    private static class Suffix extends Token {
        private String value;

        public Suffix(String value) {
            this.value = value;
        }

        @Override
        public int compareTo(Token o) {
            if (o instanceof Suffix) {
                return value.compareTo(((Suffix) o).value);
            }
            return super.compareTo(o);
        }

        @Override
        protected int getTypeIndex() {
            return 4;
        }

        @Override
        public String toString() {
            return new StringBuilder("Suffix[").append(value).append("]").toString();
        }
    }

    private static class Number extends Token {
        private int value;

        public Number(int value) {
            this.value = value;
        }

        @Override
        public int compareTo(Token o) {
            if (o instanceof Number) {
                return value - ((Number) o).value;
            }
            return super.compareTo(o);
        }

        @Override
        protected int getTypeIndex() {
            return 5;
        }

        @Override
        public String toString() {
            return new StringBuilder("Number[").append(value).append("]").toString();
        }
    }

    private static int getDigitIndex(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private static int getNonDigitIndex(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return i;
            }
        }
        return -1;
    }
}

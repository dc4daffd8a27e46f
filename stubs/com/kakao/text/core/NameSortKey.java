// Stand-in for a Kakao-internal Korean name sort/search helper (com.kakao.text.core.NameSortKey,
// also called as com.kakao.text.search.NameSortKey), which no registry serves. Names sort by the
// initial consonant of their first letter (ㄱ..ㅎ), then Latin letters A..Z, then digits, then the
// rest; a search query matches a name when it is found in it letter by letter, where a bare
// consonant matches any syllable starting with it ("ㄱㅅ" finds "김수") and a syllable without a
// final consonant matches syllables that only add one ("기" finds "김").
package com.kakao.text.core;

public final class NameSortKey {

    private static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
    private static final char SYLLABLE_FIRST = '\uAC00';
    private static final char SYLLABLE_LAST = '\uD7A3';
    private static final int SYLLABLES_PER_INITIAL = 21 * 28;
    private static final int FINALS = 28;

    private static final int LATIN = INITIALS.length();
    private static final int DIGIT = LATIN + 26;
    private static final int OTHER = DIGIT + 1;

    private NameSortKey() {
    }

    /** Bucket of the name's first letter; a smaller bucket sorts first. */
    public static int sortIndex(String name) {
        if (name == null || name.length() == 0) {
            return OTHER;
        }
        char c = name.charAt(0);
        if (isSyllable(c)) {
            return (c - SYLLABLE_FIRST) / SYLLABLES_PER_INITIAL;
        }
        if (INITIALS.indexOf(c) >= 0) {
            return INITIALS.indexOf(c);
        }
        char upper = Character.toUpperCase(c);
        if (upper >= 'A' && upper <= 'Z') {
            return LATIN + (upper - 'A');
        }
        if (c >= '0' && c <= '9') {
            return DIGIT;
        }
        return OTHER;
    }

    public static boolean matches(String name, String query) {
        if (name == null || query == null || query.length() == 0) {
            return false;
        }
        for (int start = 0; start + query.length() <= name.length(); start++) {
            int i = 0;
            while (i < query.length() && letterMatches(name.charAt(start + i), query.charAt(i))) {
                i++;
            }
            if (i == query.length()) {
                return true;
            }
        }
        return false;
    }

    private static boolean letterMatches(char n, char q) {
        if (n == q) {
            return true;
        }
        int initial = INITIALS.indexOf(q);
        if (initial >= 0) {
            return isSyllable(n) && (n - SYLLABLE_FIRST) / SYLLABLES_PER_INITIAL == initial;
        }
        if (isSyllable(q) && isSyllable(n) && (q - SYLLABLE_FIRST) % FINALS == 0) {
            return (n - SYLLABLE_FIRST) / FINALS == (q - SYLLABLE_FIRST) / FINALS;
        }
        return Character.toLowerCase(n) == Character.toLowerCase(q);
    }

    private static boolean isSyllable(char c) {
        return c >= SYLLABLE_FIRST && c <= SYLLABLE_LAST;
    }
}

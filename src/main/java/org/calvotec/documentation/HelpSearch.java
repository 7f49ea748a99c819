package org.calvotec.documentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A simple search over the help pages: every term of the query must occur (case-insensitively) in a page title or in
 * the page text, and hits are ordered by relevance &ndash; titles weigh much more than body text, and body occurrences
 * are only counted up to {@link #MAX_COUNTED_OCCURRENCES}.
 */
public final class HelpSearch {
    /** A page's relevance: a title occurrence is worth this many body occurrences. */
    private static final int TITLE_WEIGHT = 50;
    /** Body occurrences beyond this count don't add to a page's relevance. */
    private static final int MAX_COUNTED_OCCURRENCES = 20;

    /** A page that matched a query; bigger score means more relevant. */
    public record Hit(HelpPage page, int score) {
        @Override
        public String toString() {
            return page.title();
        }
    }

    /**
     * order is the book position, used to break ties between equal scores.
     */
    private record IndexedPage(HelpPage page, int order, String lowerTitle, String lowerText) {}

    private final List<IndexedPage> indexedPages = new ArrayList<>();

    public HelpSearch(HelpBook book) {
        int order = 0;
        for (HelpPage page : book.getPages()) {
            // Title and text are lower-cased once, with Locale.ROOT like the terms, so matching
            // does not depend on the default locale.
            indexedPages.add(new IndexedPage(page, order++,
                    page.title().toLowerCase(Locale.ROOT),
                    HelpBook.plainText(page).toLowerCase(Locale.ROOT)));
        }
    }

    /** The query terms, as they are used for the matching: whitespace separated, lower case, duplicates removed. */
    public static List<String> terms(String query) {
        if (query == null || query.isBlank()) {
            return List.of();
        }
        // Example: "  Reaction rate reaction" gives [reaction, rate]; trimming first avoids an
        // empty first term from the split.
        return Arrays.stream(query.toLowerCase(Locale.ROOT).trim().split("\\s+")).distinct().toList();
    }

    /** The matching pages, most relevant first; ties keep the page order of the book. */
    public List<Hit> search(String query) {
        List<String> terms = terms(query);
        if (terms.isEmpty()) {
            return List.of();
        }
        List<Ranked> ranked = new ArrayList<>();
        for (IndexedPage indexed : indexedPages) {
            int score = score(indexed, terms);
            if (score > 0) {
                ranked.add(new Ranked(new Hit(indexed.page(), score), indexed.order()));
            }
        }
        // Negating the score sorts in descending order; equal scores fall back to book order.
        ranked.sort(Comparator.comparingInt((Ranked r) -> -r.hit().score()).thenComparingInt(Ranked::order));
        return ranked.stream().map(Ranked::hit).toList();
    }

    private static int score(IndexedPage indexed, List<String> terms) {
        int score = 0;
        for (String term : terms) {
            int titleHits = countOccurrences(indexed.lowerTitle(), term);
            int textHits = countOccurrences(indexed.lowerText(), term);
            if (titleHits == 0 && textHits == 0) {
                return 0; // every term must be on the page
            }
            // Example: a term found once in the title and 30 times in the body adds 50 + 20 = 70.
            score += titleHits * TITLE_WEIGHT + Math.min(textHits, MAX_COUNTED_OCCURRENCES);
        }
        return score;
    }

    /**
     * Counts occurrences that do not overlap: "aa" in "aaaa" counts 2. The needle must not be
     * empty, because it would be found at the same index forever; terms() never yields an empty
     * term.
     */
    static int countOccurrences(String haystack, String needle) {
        int count = 0;
        int index = haystack.indexOf(needle);
        while (index >= 0) {
            count++;
            index = haystack.indexOf(needle, index + needle.length());
        }
        return count;
    }
}

package cbit.vcell.desktop;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.document.Version;

/**
 * How a query narrows a family of models and how that family is put in order.
 * <p>
 * A model is found by its name, by its owner's name, or, ranked lowest, by its description. A name typed
 * in full outranks one that begins with it, which outranks one where it begins a word, which outranks one
 * that merely contains it. Matching ignores case.
 */
final class ModelSearch {

    /**
     * The largest int, so non-matches sort last; callers filter it out before sorting.
     */
    static final int NO_MATCH = Integer.MAX_VALUE;

    /** The model's description matches, where its name and owner do not: ranked below those matches. */
    static final int IN_DESCRIPTION = 6;

    /**
     * Smaller is closer and the order of these values is the ranking. IN_DESCRIPTION must stay
     * above all of them.
     */
    private static final int EXACT_NAME = 0;
    private static final int NAME_START = 1;
    private static final int NAME_WORD = 2;
    private static final int IN_NAME = 3;
    private static final int OWNER_WORD = 4;
    private static final int IN_OWNER = 5;

    private ModelSearch() {}

    /**
     * How closely {@code info} matches {@code searchText} in the default search fields, the closer being the
     * smaller, and {@link #NO_MATCH} when nothing matches.
     */
    static int rank(VCDocumentInfo info, String searchText) {
        return rank(info, searchText, SearchOptions.defaults().getFields());
    }

    /**
     * How closely {@code info} matches {@code searchText}, but only in the {@code fields} asked for:
     * its name first, then its owner's name, then its description, and {@link #NO_MATCH} when none of
     * them matches. Case is ignored. A matching description comes lowest.
     */
    static int rank(VCDocumentInfo info, String searchText, Set<SearchOptions.Field> fields) {
        if (isBlank(searchText)) {
            // A blank query matches every model equally, so nothing is filtered and order is kept.
            return EXACT_NAME;
        }
        // Query and text are both folded with the root locale, so the user's locale cannot change
        // what matches.
        String query = searchText.strip().toLowerCase(Locale.ROOT);
        Version version = info.getVersion();
        String name = null == version.getName() ? "" : version.getName();
        String nameFolded = name.toLowerCase(Locale.ROOT);

        if (fields.contains(SearchOptions.Field.NAME)) {
            if (nameFolded.equals(query)) {
                return EXACT_NAME;
            }
            if (nameFolded.startsWith(query)) {
                return NAME_START;
            }
            // Given the original-case name so camel case counts: "cell" in "MyCell" begins at "C"
            // after "y" and ranks NAME_WORD.
            if (startsAWord(name, query)) {
                return NAME_WORD;
            }
            if (nameFolded.contains(query)) {
                return IN_NAME;
            }
        }

        if (fields.contains(SearchOptions.Field.OWNER)) {
            String owner = null == version.getOwner() ? "" : version.getOwner().getName();
            // The owner has no exact or prefix tier; a match at its start counts as a word start.
            if (startsAWord(owner, query)) {
                return OWNER_WORD;
            }
            if (owner.toLowerCase(Locale.ROOT).contains(query)) {
                return IN_OWNER;
            }
        }

        // A description matches only where the query starts a word, never inside one.
        if (fields.contains(SearchOptions.Field.DESCRIPTION)
                && null != version.getAnnot() && startsAWord(version.getAnnot(), query)) {
            return IN_DESCRIPTION;
        }

        return NO_MATCH;
    }

    /** The models that fit the query, closest first. */
    static List<VCDocumentInfo> bestFirst(List<VCDocumentInfo> models, String searchText) {
        if (isBlank(searchText)) {
            return models;
        }
        // Ties keep their input order because the sort is stable. Rank is worked out twice per
        // model.
        return models.stream()
                .filter(info -> NO_MATCH != rank(info, searchText))
                .sorted(Comparator.comparingInt(info -> rank(info, searchText)))
                .toList();
    }

    /**
     * The models the whole query keeps, in the order it asks for: narrowed first, by what {@code options}
     * excludes and what {@code searchText} fails to match, then sorted by best match, by name, or newest first.
     *
     * @param now the moment passed to the options' filter
     */
    static List<VCDocumentInfo> search(List<VCDocumentInfo> models, String searchText, SearchOptions options, Date now) {
        Set<SearchOptions.Field> fields = options.getFields();
        // The options filter runs before the text match.
        List<VCDocumentInfo> kept = models.stream()
                .filter(info -> options.accepts(info, now))
                .filter(info -> NO_MATCH != rank(info, searchText, fields))
                .toList();

        switch (options.getOrder()) {
            case BEST_MATCH:
                return isBlank(searchText) ? kept : kept.stream()
                        .sorted(Comparator.comparingInt(info -> rank(info, searchText, fields)))
                        .toList();

            case NEWEST:
                return kept.stream()
                        .sorted(Comparator.comparing(info -> info.getVersion().getDate(),
                                Comparator.nullsLast(Comparator.reverseOrder())))
                        .toList();

            case NAME:
                return kept.stream()
                        .sorted(Comparator.comparing(info -> info.getVersion().getName(),
                                Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)))
                        .toList();

            default:
                // Reached only by an order this switch does not list.
                throw new IllegalArgumentException("What order is this: " + options.getOrder());
        }
    }

    static boolean isBlank(String searchText) {
        return null == searchText || searchText.isBlank();
    }

    /**
     * {@code true} when {@code query} begins at a word boundary of {@code string}: at the start, after a
     * character that is not a letter or digit, or at a lowercase-to-uppercase change.
     */
    private static boolean startsAWord(String string, String query) {
        String lower = string.toLowerCase(Locale.ROOT);
        // Every occurrence is tried, stepping one character at a time. So "cell" in "excell Cell"
        // fails at 2 but succeeds at 7.
        for (int at = lower.indexOf(query); at >= 0; at = lower.indexOf(query, at + 1)) {
            if (0 == at) {
                return true;
            }
            // Lower-casing can lengthen a string for some characters, so an index found in lower
            // may fall past the end of string.
            if (at >= string.length()) {
                return false;
            }
            // at is above 0 here, so at - 1 is a valid index.
            char before = string.charAt(at - 1);
            char first = string.charAt(at);
            if (!Character.isLetterOrDigit(before)) {
                return true;
            }
            // In camel case, an uppercase letter after a lowercase one starts a word.
            if (Character.isLowerCase(before) && Character.isUpperCase(first)) {
                return true;
            }
        }
        return false;
    }
}

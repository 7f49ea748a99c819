package cbit.vcell.desktop;

import cbit.vcell.geometry.GeometryInfo;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.calvotec.util.document.BioModelChildSummary;
import org.calvotec.util.document.BioModelInfo;
import org.calvotec.util.document.GroupAccess;
import org.calvotec.util.document.MathModelChildSummary;
import org.calvotec.util.document.MathModelInfo;
import org.calvotec.util.document.PublicationInfo;
import org.calvotec.util.document.VCDocument;
import org.calvotec.util.document.VCDocumentInfo;
import org.calvotec.util.document.Version;
import org.calvotec.util.document.VersionFlag;

/**
 * The user's choices for a model search: what to search (name, owner, description), the
 * kinds of model to include, an optional owner filter, a save date, the modeling approach
 * (deterministic / stochastic / rule-based / SpringSaLaD), the geometry (spatial /
 * non-spatial), the permissions (private / shared / public / published / curated), and the
 * display order.
 *
 * <p>Immutable.
 */
public final class SearchOptions {

    /** A searchable field of a model. */
    public enum Field {
        NAME("Name"), OWNER("Owner"), DESCRIPTION("Description");

        public final String label;

        Field(String label) { this.label = label; }
    }

    /** The modeling approach of a model. */
    public enum Approach {
        DETERMINISTIC("Deterministic", BioModelChildSummary.MathType.Deterministic),
        STOCHASTIC("Stochastic", BioModelChildSummary.MathType.Stochastic),
        RULE_BASED("Rule-based", BioModelChildSummary.MathType.RuleBased),
        SPRINGSALAD("SpringSaLaD", BioModelChildSummary.MathType.SpringSaLaD);

        public final String label;
        /**
         * This is matched against the math types read from a model's summary.
         */
        private final BioModelChildSummary.MathType mathType;

        Approach(String label, BioModelChildSummary.MathType mathType) {
            this.label = label;
            this.mathType = mathType;
        }
    }

    /**
     * The geometric space of a model: spatial models have a geometry of dimension 1 or
     * larger, the rest are non-spatial.
     */
    public enum Space {
        SPATIAL("Spatial"), NON_SPATIAL("Non-spatial");

        public final String label;

        Space(String label) { this.label = label; }
    }

    /**
     * A permission class of a model, derived from its group access and its publication
     * records. A model can be both public and published: the classes are unioned like the
     * geometry classes.
     */
    public enum Access {
        PRIVATE("Private"), SHARED("Shared"), PUBLIC("Public"), PUBLISHED("Published"), CURATED("Curated");

        public final String label;

        Access(String label) { this.label = label; }
    }

    /**
     * The save-date windows, plus a custom {@link #BETWEEN} range (with toString returning
     * the label). Each window's span counts back in days from the given current time.
     * {@link #BETWEEN} checks against the options' savedFrom and savedTo dates, inclusive,
     * compared at day granularity.
     */
    public enum Saved {
        /**
         * The days value is read only for the fixed windows. ANY_TIME and BETWEEN never use their
         * 0.
         */
        ANY_TIME("Any time", 0), PAST_WEEK("Past week", 7), PAST_MONTH("Past month", 30), PAST_YEAR("Past year", 365),
        BETWEEN("Between", 0);

        public final String label;
        private final int days;

        Saved(String label, int days) {
            this.label = label;
            this.days = days;
        }

        @Override
        public String toString() {
            // The label is returned so the constant displays as-is wherever it is turned into
            // text.
            return label;
        }
    }

    /** The display order of the matched models. */
    public enum Order {
        BEST_MATCH("Best match"), NAME("Name"), NEWEST("Newest");

        public final String label;

        Order(String label) { this.label = label; }

        @Override
        public String toString() {
            return label;
        }
    }

    private static final Set<VCDocument.VCDocumentType> ALL_TYPES =
            Set.of(VCDocument.VCDocumentType.BIOMODEL_DOC, VCDocument.VCDocumentType.MATHMODEL_DOC);
    /**
     * DEFAULTS must stay below ALL_TYPES: static fields initialize in textual order, so if they
     * were swapped, ALL_TYPES would still be null here and Set.copyOf would throw. It is built
     * with the seven-argument form, so it has all Space classes and null dates.
     */
    private static final SearchOptions DEFAULTS = new SearchOptions(EnumSet.allOf(Field.class),
            ALL_TYPES, "", Saved.ANY_TIME, EnumSet.allOf(Approach.class), EnumSet.allOf(Access.class), Order.BEST_MATCH);

    private final EnumSet<Field> fields;
    private final Set<VCDocument.VCDocumentType> types;
    private final String owner;
    private final Saved saved;
    private final LocalDate savedFrom;
    private final LocalDate savedTo;
    private final EnumSet<Approach> approaches;
    private final EnumSet<Space> spaces;
    private final EnumSet<Access> access;
    private final Order order;

    /**
     * The no-date convenience form: the saved filter is defined by {@code saved} alone and
     * geometry defaults to all classes.
     */
    public SearchOptions(Set<Field> fields, Set<VCDocument.VCDocumentType> types, String owner,
                         Saved saved, Set<Approach> approaches, Set<Access> access, Order order) {
        this(fields, types, owner, saved, null, null, approaches, access, order);
    }

    /** The date-range form without its own space selection: geometry defaults to all classes. */
    public SearchOptions(Set<Field> fields, Set<VCDocument.VCDocumentType> types, String owner,
                         Saved saved, LocalDate savedFrom, LocalDate savedTo,
                         Set<Approach> approaches, Set<Access> access, Order order) {
        this(fields, types, owner, saved, savedFrom, savedTo, approaches, EnumSet.allOf(Space.class), access, order);
    }

    /**
     * The full form. A custom {@link Saved#BETWEEN} window's dates swap themselves into
     * order when savedFrom falls after savedTo; the dates are dropped for every other window.
     *
     * @param spaces the geometry classes to include ({@link Space}): a model passes when any
     *               of its geometries is in the selection, and an empty selection passes nothing
     */
    public SearchOptions(Set<Field> fields, Set<VCDocument.VCDocumentType> types, String owner,
                         Saved saved, LocalDate savedFrom, LocalDate savedTo,
                         Set<Approach> approaches, Set<Space> spaces, Set<Access> access, Order order) {
        // EnumSet.copyOf throws IllegalArgumentException on an empty collection that is not itself
        // an EnumSet. The isEmpty branch lets an empty selection through as an empty EnumSet. The
        // same guard is used for fields, approaches and access.
        this.spaces = spaces.isEmpty() ? EnumSet.noneOf(Space.class) : EnumSet.copyOf(spaces);
        // Only BETWEEN keeps the dates; a backwards range's endpoints swap rather than
        // matching nothing, so describeChanges reports what the search will actually run.
        boolean between = Saved.BETWEEN == saved;
        // Example of the swap: a from of the 10th and a to of the 3rd becomes from the 3rd to the
        // 10th. A range with one end null is open-ended and never swaps.
        boolean backwards = null != savedFrom && null != savedTo && savedFrom.isAfter(savedTo);
        this.savedFrom = !between ? null : backwards ? savedTo : savedFrom;
        this.savedTo = !between ? null : backwards ? savedFrom : savedTo;
        this.fields = fields.isEmpty() ? EnumSet.noneOf(Field.class) : EnumSet.copyOf(fields);
        // Set.copyOf makes an unmodifiable copy and throws on a null element, so getTypes can hand
        // the set out directly.
        this.types = Set.copyOf(types);
        // A null owner means any owner, the same as a blank one. Surrounding whitespace is
        // stripped before the value is stored and matched.
        this.owner = null == owner ? "" : owner.strip();
        // A null saved window or order throws NullPointerException. The BETWEEN test above
        // compares by identity and cannot throw.
        this.saved = Objects.requireNonNull(saved);
        this.approaches = approaches.isEmpty() ? EnumSet.noneOf(Approach.class) : EnumSet.copyOf(approaches);
        this.access = access.isEmpty() ? EnumSet.noneOf(Access.class) : EnumSet.copyOf(access);
        this.order = Objects.requireNonNull(order);
    }

    /** The defaults: every field and both model kinds, any owner, any save date. */
    public static SearchOptions defaults() {
        return DEFAULTS;
    }

    public Set<Field> getFields() {
        // A fresh copy is returned so callers cannot change these immutable options. Since fields
        // is an EnumSet, copyOf is safe here even when it is empty.
        return EnumSet.copyOf(fields);
    }

    public Set<VCDocument.VCDocumentType> getTypes() {
        return types;
    }

    /** @return the trimmed owner substring, "" for any owner */
    public String getOwner() {
        return owner;
    }

    public Saved getSaved() {
        return saved;
    }

    /** @return the custom {@link Saved#BETWEEN} window's start, or null when open-ended or for
     *          every other window */
    public LocalDate getSavedFrom() {
        return savedFrom;
    }

    public LocalDate getSavedTo() {
        return savedTo;
    }

    public Set<Approach> getApproaches() {
        return EnumSet.copyOf(approaches);
    }

    /** The geometry classes to include: a model passes when any of its geometries is in it. */
    public Set<Space> getSpaces() {
        return spaces.isEmpty() ? EnumSet.noneOf(Space.class) : EnumSet.copyOf(spaces);
    }

    public Set<Access> getAccess() {
        return EnumSet.copyOf(access);
    }

    public Order getOrder() {
        return order;
    }

    @Override
    public boolean equals(Object other) {
        // The dates were already set to null for every window except BETWEEN, so two options that
        // differ only in discarded dates compare equal.
        return other instanceof SearchOptions that
                && fields.equals(that.fields)
                && types.equals(that.types)
                && owner.equals(that.owner)
                && saved == that.saved
                && Objects.equals(savedFrom, that.savedFrom)
                && Objects.equals(savedTo, that.savedTo)
                && approaches.equals(that.approaches)
                && spaces.equals(that.spaces)
                && access.equals(that.access)
                && order == that.order;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fields, types, owner, saved, savedFrom, savedTo, approaches, spaces, access, order);
    }

    /** @return how many aspects differ from the defaults: the enum blocks, the owner, the save date */
    public int changedCount() {
        int changed = 0;
        if (!fields.equals(DEFAULTS.fields)) {
            changed++;
        }
        if (!types.equals(DEFAULTS.types)) {
            changed++;
        }
        if (!owner.isEmpty()) {
            changed++;
        }
        if (saved != DEFAULTS.saved) {
            changed++;
        }
        if (!approaches.equals(DEFAULTS.approaches)) {
            changed++;
        }
        if (!spaces.equals(DEFAULTS.spaces)) {
            changed++;
        }
        if (!access.equals(DEFAULTS.access)) {
            changed++;
        }
        if (order != DEFAULTS.order) {
            changed++;
        }
        return changed;
    }

    /**
     * The aspects that differ from the defaults - one entry per differing category (changed
     * enum blocks list the added and removed labels as {@code +X} and {@code −X}).
     *
     * @return the difference descriptions, empty when nothing changed
     */
    public List<String> describeChanges() {
        List<String> changes = new ArrayList<>();
        addChange(changes, "Search in", DEFAULTS.fields, fields, field -> field.label);
        addChange(changes, "Model type", DEFAULTS.types, types, SearchOptions::typeLabel);
        if (!owner.isEmpty()) {
            changes.add("Owner: contains “" + owner + "”");
        }
        if (saved != DEFAULTS.saved) {
            changes.add("Saved: " + describeSaved());
        }
        addChange(changes, "Approach", DEFAULTS.approaches, approaches, approach -> approach.label);
        addChange(changes, "Geometry", DEFAULTS.spaces, spaces, space -> space.label);
        addChange(changes, "Permissions", DEFAULTS.access, access, permission -> permission.label);
        if (order != DEFAULTS.order) {
            changes.add("Order: " + order.label);
        }
        return changes;
    }

    /** Adds the +added and −removed labels to the changes list, or nothing when unchanged. */
    private static <E> void addChange(List<String> changes, String category, Set<E> defaults, Set<E> chosen,
                                      Function<E, String> label) {
        List<String> differences = new ArrayList<>();
        // Removals are listed before additions, each in the set's iteration order. EnumSets follow
        // declaration order, while the order of the kind set from Set.copyOf is unspecified.
        // Example: a fields selection of {NAME} gives "Search in: −Owner, −Description".
        for (E value : defaults) {
            if (!chosen.contains(value)) {
                differences.add("−" + label.apply(value));
            }
        }
        for (E value : chosen) {
            if (!defaults.contains(value)) {
                differences.add("+" + label.apply(value));
            }
        }
        if (differences.isEmpty()) {
            return;
        }
        changes.add(category + ": " + String.join(", ", differences));
    }

    /** @return the "Saved:" value - a fixed window's name, or the custom range */
    private String describeSaved() {
        if (Saved.BETWEEN != saved) {
            return saved.label;
        }
        // The date format follows the JVM's default locale.
        var format = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
        if (null != savedFrom && null != savedTo) {
            return "between " + format.format(savedFrom) + " and " + format.format(savedTo);
        }
        if (null != savedFrom) {
            return "since " + format.format(savedFrom);
        }
        if (null != savedTo) {
            return "until " + format.format(savedTo);
        }
        return "any time";
    }

    /** @return the label of a searched model kind */
    private static String typeLabel(VCDocument.VCDocumentType type) {
        // Any other kind falls back to its enum constant name.
        return VCDocument.VCDocumentType.BIOMODEL_DOC == type ? "BioModels"
                : VCDocument.VCDocumentType.MATHMODEL_DOC == type ? "MathModels" : type.name();
    }

    /** @return whether the options admit the model info */
    boolean accepts(VCDocumentInfo info, Date now) {
        Version version = info.getVersion();
        // When every model kind is selected, the kind check is skipped entirely. Infos of any
        // other kind then pass too.
        if (!types.equals(DEFAULTS.types)
                && !types.contains(ModelListRenderer.getDocumentType(info))) {
            return false;
        }
        if (!owner.isEmpty()) {
            String ownerName = null == version.getOwner() ? "" : version.getOwner().getName();
            // The owner match is a case-insensitive substring test. Locale.ROOT keeps the
            // lowercasing independent of the user's locale. A model with no owner has an empty
            // name and fails any non-empty filter.
            if (!ownerName.toLowerCase(Locale.ROOT).contains(owner.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        if (saved == Saved.BETWEEN) {
            if (!savedBetween(version.getDate())) {
                return false;
            }
        } else if (saved != Saved.ANY_TIME) {
            // Example: PAST_WEEK gives now minus 7 × 86,400,000 = 604,800,000 ms. A save exactly
            // at that instant still passes, because only a strictly earlier time fails.
            long since = now.getTime() - TimeUnit.DAYS.toMillis(saved.days);
            // No saved date counts as never saved: such a model can't pass a date window.
            if (null == version.getDate() || version.getDate().getTime() < since) {
                return false;
            }
        }
        // With the default selection, models without a summary still pass. Any narrower selection
        // rejects them, because approachesOf finds no math type for them.
        if (!approaches.equals(DEFAULTS.approaches) && !approachesOf(info)) {
            return false;
        }
        // spacesOf never returns an empty set, so a non-empty selection always has something to
        // match against.
        if (!spaces.equals(DEFAULTS.spaces)
                && spacesOf(info).stream().noneMatch(spaces::contains)) {
            return false;
        }
        // An empty access selection differs from the defaults and matches no class, so it rejects
        // every model. Empty approach or space selections also reject every model.
        return access.equals(DEFAULTS.access) || accessOf(info).stream().anyMatch(access::contains);
    }

    /** @return whether the model's saved date falls within the custom range, day-granularity inclusive */
    private boolean savedBetween(Date saved) {
        if (null == savedFrom && null == savedTo) {
            return true;
        }
        // A model that was never saved passes only an open BETWEEN window with no dates at all.
        if (null == saved) {
            return false; // never saved can't pass a filter
        }
        // Compare by the saved day in the system time zone.
        LocalDate day = saved.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        if (null != savedFrom && day.isBefore(savedFrom)) {
            return false;
        }
        return null == savedTo || !day.isAfter(savedTo);
    }

    /**
     * Whether any selected approach is present in the model, read from a BioModel's
     * application types ({@link BioModelChildSummary}) or a MathModel's model type
     * ({@link MathModelChildSummary}). Models without a summary match no approach.
     */
    private boolean approachesOf(VCDocumentInfo info) {
        Set<BioModelChildSummary.MathType> mathTypes = EnumSet.noneOf(BioModelChildSummary.MathType.class);
        if (info instanceof BioModelInfo bioModel && null != bioModel.getBioModelChildSummary()) {
            BioModelChildSummary summary = bioModel.getBioModelChildSummary();
            if (null != summary.getAppTypes()) {
                for (BioModelChildSummary.MathType mathType : summary.getAppTypes()) {
                    if (null != mathType) {
                        mathTypes.add(mathType);
                    }
                }
            }
        }
        if (info instanceof MathModelInfo mathModel && null != mathModel.getMathModelChildSummary()) {
            MathModelChildSummary summary = mathModel.getMathModelChildSummary();
            if (null != summary.getModelType()) {
                mathTypes.add(summary.getModelType());
            }
        }
        return approaches.stream().anyMatch(approach -> mathTypes.contains(approach.mathType));
    }

    /**
     * The geometric space classes of the model: BioModels one per listed geometry dimension,
     * MathModels their single geometry dimension, and geometries their own dimension. A
     * dimension above 0 counts as spatial, anything else as non-spatial; a model with no
     * known dimension at all falls to non-spatial.
     */
    static Set<Space> spacesOf(VCDocumentInfo info) {
        Set<Space> spaces = EnumSet.noneOf(Space.class);
        if (info instanceof BioModelInfo bioModel) {
            BioModelChildSummary summary = bioModel.getBioModelChildSummary();
            int[] dimensions = null == summary ? null : summary.getGeometryDimensions();
            if (null != dimensions) {
                for (int dimension : dimensions) {
                    // Dimension 0 or below counts as non-spatial. A BioModel with geometries of
                    // dimension 0 and 3 gets both classes, so either selection admits it.
                    spaces.add(dimension > 0 ? Space.SPATIAL : Space.NON_SPATIAL);
                }
            }
        } else if (info instanceof MathModelInfo mathModel
                && null != mathModel.getMathModelChildSummary()) {
            spaces.add(mathModel.getMathModelChildSummary().getGeometryDimension() > 0
                    ? Space.SPATIAL : Space.NON_SPATIAL);
        } else if (info instanceof GeometryInfo geometry) {
            spaces.add(geometry.getDimension() > 0 ? Space.SPATIAL : Space.NON_SPATIAL);
        }
        if (spaces.isEmpty()) {
            spaces.add(Space.NON_SPATIAL); // no dimension known: nothing to recognize
        }
        return spaces;
    }

    /**
     * The permission classes of the model: its group access (public, private or a sharing
     * group) plus, when it has publication records, PUBLISHED if its version carries the
     * Published flag or CURATED otherwise.
     */
    static Set<Access> accessOf(VCDocumentInfo info) {
        var version = info.getVersion();
        // A missing group access counts as private.
        var groupid = null == version.getGroupAccess() ? GroupAccess.GROUPACCESS_NONE
                : version.getGroupAccess().getGroupid();
        Set<Access> access = EnumSet.of(GroupAccess.GROUPACCESS_ALL.equals(groupid) ? Access.PUBLIC
                : GroupAccess.GROUPACCESS_NONE.equals(groupid) ? Access.PRIVATE : Access.SHARED);
        var publications = info.getPublicationInfos();
        if (null != publications && publications.length > 0) {
            // Publication records always add exactly one of PUBLISHED or CURATED. A null flag
            // gives CURATED.
            access.add(null != version.getFlag() && version.getFlag().compareEqual(VersionFlag.Published)
                    ? Access.PUBLISHED : Access.CURATED);
        }
        return access;
    }

}

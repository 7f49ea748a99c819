package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.mapping.SimulationContext;
import cbit.vcell.model.EditableSymbolTableEntry;
import cbit.vcell.model.Membrane;
import cbit.vcell.model.Model;
import cbit.vcell.model.SpeciesContext;
import cbit.vcell.model.Structure;
import cbit.vcell.parser.ExpressionException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The facts the Mathematics Description sheet's summary page shows: the model's measured constants
 * with their values, and how many parameters and functions are defined where.
 * <p>
 * Everything here is computed, and the formatting of values lives here as well.
 */
public final class MathematicsSummary {

    /** Which page a group opens. */
    public enum Where {
        GLOBAL, REACTIONS, APPLICATION
    }

    /** One panel row. {@code heading} marks the aggregated header rows (e.g. "Applications (3)"). */
    public record Group(String label, Where where, SimulationContext application, boolean heading,
            int parameters, int functions) {
        public int total() {
            return parameters + functions;
        }
    }

    /**
     * The reserved symbols whose values the summary shows, each with its role, display name and
     * description. Physical constants first, then the KMOLE conversion factor.
     */
    private static final Object[][] MEASURED = {
            {Model.ReservedSymbolRole.FARADAY_CONSTANT, "Faraday constant",
                    "The charge of a mole of electrons: Avogadro's number \u00d7 the elementary charge"},
            {Model.ReservedSymbolRole.FARADAY_CONSTANT_NMOLE, "Faraday constant (nmol)",
                    "The Faraday constant, per nanomole"},
            {Model.ReservedSymbolRole.N_PMOLE, "Avogadro's number (pmol)",
                    "Avogadro's number, per picomole: the molecules in a picomole"},
            {Model.ReservedSymbolRole.GAS_CONSTANT, "Gas constant",
                    "The molar gas constant: Avogadro's number \u00d7 the Boltzmann constant"},
            {Model.ReservedSymbolRole.KMOLE, "KMOLE",
                    "1 / the molecules in 1 \u00b5M\u00b7\u00b5m\u00b3 (from Avogadro's number): converts fluxes between molecules and \u00b5M"}
    };

    /** One measured constant: {@code name} is what it is, {@code symbol}/{@code about} the tooltip. */
    public record Constant(String name, String symbol, double value, String unit, String about) {
    }

    /** The constants the model has set, in {@link #MEASURED}'s order. Empty without a BioModel. */
    public static List<Constant> measuredConstants(BioModel bioModel) {
        List<Constant> found = new ArrayList<>();
        if (bioModel == null) {
            return found;
        }
        for (Object[] entry : MEASURED) {
            Model.ReservedSymbol rs = bioModel.getModel().getReservedSymbolByRole((Model.ReservedSymbolRole) entry[0]);
            // A reserved symbol that is missing or has no expression is skipped, so the list may
            // hold fewer than five constants.
            if (rs == null || rs.getExpression() == null) {
                continue;
            }
            try {
                // evaluateConstant throws when the expression is not constant. That drops only
                // this row instead of failing the whole summary.
                found.add(new Constant((String) entry[1], rs.getName(), rs.getExpression().evaluateConstant(),
                        rs.getUnitDefinition().getSymbolUnicode(), (String) entry[2]));
            } catch (ExpressionException e) {
                // a constant that doesn't evaluate is left out
            }
        }
        return found;
    }

    /**
     * A value, the way the sheet shows constants: plain from 0.001 up to a million (and for zero),
     * otherwise as a mantissa \u00d7 10 to a superscript power.
     */
    public static String formatValue(double value) {
        double magnitude = Math.abs(value);
        // Zero counts as plain. Anything below 0.001, or from a million up, goes to scientific
        // form, so 96485.33 stays plain and 1e6 does not.
        if (magnitude == 0 || (magnitude >= 1e-3 && magnitude < 1e6)) {
            // new BigDecimal(value) holds the double's exact binary value. Rounding to 10
            // significant digits drops the binary tail, and toPlainString keeps stripped whole
            // numbers out of E notation: 0.1 gives "0.1", and 100.0 gives "100" rather than
            // "1E+2".
            return new BigDecimal(value).round(new MathContext(10)).stripTrailingZeros().toPlainString();
        }
        // This uses ten significant digits, as the plain branch does. 6.02214076e23 formats as
        // "6.022140760E+23", which splits into mantissa "6.02214076" and exponent "+23" and is
        // shown as "6.02214076 × 10²³".
        String[] scientific = String.format(Locale.ROOT, "%.9E", value).split("E");
        String mantissa = new BigDecimal(scientific[0]).stripTrailingZeros().toPlainString();
        return mantissa + " \u00d7 10" + superscript(Integer.parseInt(scientific[1]));
    }

    private static String superscript(int exponent) {
        String superscripts = "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079";
        // A negative exponent gets the superscript minus first, so -5 becomes "⁻⁵". Each digit
        // indexes the table by its value.
        StringBuilder out = new StringBuilder(exponent < 0 ? "\u207b" : "");
        for (char digit : String.valueOf(Math.abs(exponent)).toCharArray()) {
            out.append(superscripts.charAt(digit - '0'));
        }
        return out.toString();
    }

    private MathematicsSummary() {
    }

    /**
     * Rows come out as three sections in a fixed order: Global, Reactions and Rules, then
     * Applications. Each section is a heading row followed by its parts. The list is empty without
     * a BioModel.
     */
    public static List<Group> of(BioModel bioModel) {
        List<Group> groups = new ArrayList<>();
        if (bioModel == null) {
            return groups;
        }
        // Global parameters and functions, and the symbols defined there besides: species contexts,
        // structure sizes, membrane voltages.
        List<EditableSymbolTableEntry> parameters = new ArrayList<>();
        List<EditableSymbolTableEntry> species = new ArrayList<>();
        List<EditableSymbolTableEntry> structures = new ArrayList<>();
        List<EditableSymbolTableEntry> others = new ArrayList<>();
        for (EditableSymbolTableEntry entry : BioModelParametersTableModel.getGlobalEntries(bioModel)) {
            // The first matching test wins, so each entry lands in exactly one list.
            if (entry instanceof Model.ModelParameter) {
                parameters.add(entry);
            } else if (entry instanceof SpeciesContext) {
                species.add(entry);
            } else if (entry instanceof Structure.StructureSize || entry instanceof Membrane.MembraneVoltage) {
                structures.add(entry);
            } else {
                others.add(entry);
            }
        }
        List<Group> globalParts = new ArrayList<>();
        // The global parameters row is always listed, even at zero. The other global rows appear
        // only when they have entries.
        globalParts.add(group("Global parameters", Where.GLOBAL, null, parameters));
        if (!species.isEmpty()) {
            globalParts.add(group("Species", Where.GLOBAL, null, species));
        }
        if (!structures.isEmpty()) {
            globalParts.add(group("Structure sizes and voltages", Where.GLOBAL, null, structures));
        }
        if (!others.isEmpty()) {
            globalParts.add(group("Other model symbols", Where.GLOBAL, null, others));
        }
        addWithHeading(groups, "Global", Where.GLOBAL, globalParts);

        // Reactions and, if the model has any rule-based content, reaction rules.
        List<Group> reactionParts = new ArrayList<>();
        int reactionCount = bioModel.getModel().getReactionSteps().length;
        reactionParts.add(group(counted(reactionCount, "Reaction", "Reactions"), Where.REACTIONS, null,
                BioModelParametersTableModel.getReactionEntries(bioModel, true)));
        if (!bioModel.getModel().getRbmModelContainer().isEmpty()) {
            int ruleCount = bioModel.getModel().getRbmModelContainer().getReactionRuleList().size();
            reactionParts.add(group(counted(ruleCount, "Reaction rule", "Reaction rules"), Where.REACTIONS, null,
                    BioModelParametersTableModel.getReactionEntries(bioModel, false)));
        }
        addWithHeading(groups, "Reactions and Rules", Where.REACTIONS, reactionParts);

        // Applications, each with its own parameters and functions.
        List<Group> applicationParts = new ArrayList<>();
        for (SimulationContext application : bioModel.getSimulationContexts()) {
            // The application is kept on the row so choosing it can open that application's page.
            applicationParts.add(group("\u201c" + application.getName() + "\u201d", Where.APPLICATION, application,
                    BioModelParametersTableModel.getApplicationEntries(application)));
        }
        // The Applications heading is added even when there are no applications.
        addWithHeading(groups, counted(applicationParts.size(), "Application", "Applications"), Where.APPLICATION,
                applicationParts);
        return groups;
    }

    /** A group row: every entry is either a parameter or a function, count both. */
    private static Group group(String label, Where where, SimulationContext application,
            List<EditableSymbolTableEntry> entries) {
        // Anything that is not a function counts as a parameter, so parameters + functions always
        // equals the entry count.
        int functions = (int) entries.stream().filter(BioModelParametersTableModel::isFunction).count();
        return new Group(label, where, application, false, entries.size() - functions, functions);
    }

    /** Add a section: the heading (summed over its parts) and the rows beneath it. */
    private static void addWithHeading(List<Group> groups, String label, Where where, List<Group> parts) {
        // The heading carries the sum of its parts. Any total over the whole list must therefore
        // add only headings, or every count is doubled.
        int parameters = parts.stream().mapToInt(Group::parameters).sum();
        int functions = parts.stream().mapToInt(Group::functions).sum();
        groups.add(new Group(label, where, null, true, parameters, functions));
        groups.addAll(parts);
    }

    /** "Application (1)" / "Applications (3)". */
    private static String counted(int count, String singular, String plural) {
        // Only a count of exactly one takes the singular, so zero reads "Reactions (0)" and
        // "Applications (0)".
        return (count == 1 ? singular : plural) + " (" + count + ")";
    }
}

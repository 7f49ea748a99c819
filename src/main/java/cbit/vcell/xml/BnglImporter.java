package cbit.vcell.xml;

import cbit.vcell.biomodel.BioModel;
import cbit.vcell.model.Feature;
import cbit.vcell.model.Model;
import cbit.vcell.model.ModelUnitSystem;
import cbit.vcell.parser.Expression;
import cbit.vcell.parser.ExpressionException;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a BioNetGen language file into a new BioModel with one compartment, {@code cell}: its parameters become model
 * parameters with their values or expressions; its molecule types (by molecule name), observables (by name) and
 * reaction rules (by label, else by place: {@code r1}, {@code r2}, ...) the model's rule-based parts; its seed species
 * species in the compartment with their initial values, each named by its pattern with every run of other characters
 * than letters, digits and underscores made one underscore. Other blocks and the actions are not read. A file with
 * none of these blocks, or a line in one of them that is not as BioNetGen writes it, is refused.
 */
final class BnglImporter {
	/** A line's optional leading index. */
	private static final String INDEX = "(?:\\d+\\s+)?";
	private static final String NAME = "([A-Za-z_]\\w*)";
	/** The shape of a line in each block read. */
	private static final Map<String, Pattern> LINES = Map.of(
			"parameters", Pattern.compile(INDEX + NAME + "(?:\\s*=\\s*|\\s+)(\\S.*)"),
			"molecule types", Pattern.compile(INDEX + NAME + "(?:\\(.*\\))?"),
			"seed species", Pattern.compile(INDEX + "(\\S+)\\s+(\\S.*)"),
			"observables", Pattern.compile(INDEX + "(?:Molecules|Species)\\s+" + NAME + "\\s+\\S.*"),
			"reaction rules", Pattern.compile(INDEX + "(?:" + NAME + "\\s*:\\s*)?\\S.*->.*"));

	private BnglImporter() {
	}

	static BioModel read(String name, String bngl) throws XmlParseException {
		Model model = new Model(ModelUnitSystem.createDefaultVCModelUnitSystem());
		Feature cell = model.addFeature("cell");
		Model.RbmModelContainer rbm = model.getRbmModelContainer();
		String block = "";
		boolean read = false;
		try {
			for (String text : bngl.replaceAll("\\\\[ \\t]*\\r?\\n", " ").split("\\r?\\n")) {
				String line = text.replaceFirst("#.*", "").strip();
				if (line.matches("(?i)end\\s.*")) {
					block = "";
				} else if (line.matches("(?i)begin\\s.*")) {
					block = line.substring(5).strip().toLowerCase().replaceAll("[_\\s]+", " ")
							.replaceFirst("^species$", "seed species");
					read |= LINES.containsKey(block);
				} else if (!line.isEmpty() && LINES.containsKey(block)) {
					Matcher matcher = LINES.get(block).matcher(line);
					if (!matcher.matches()) {
						throw new XmlParseException("not readable BioNetGen: cannot read \"" + line + "\" in the "
								+ block + " block", null);
					}
					List<String> rules = rbm.getReactionRuleList();
					switch (block) {
						case "parameters" -> model.addModelParameter(matcher.group(1),
								new Expression(matcher.group(2)), null);
						case "molecule types" -> rbm.getMolecularTypeList().add(matcher.group(1));
						case "seed species" -> model.addSpeciesContext(
								matcher.group(1).replaceAll("\\W+", "_").replaceAll("^_|_$", ""), cell,
								new Expression(matcher.group(2)));
						case "observables" -> rbm.getObservableList().add(matcher.group(1));
						default -> rules.add(matcher.group(1) != null ? matcher.group(1) : "r" + (rules.size() + 1));
					}
				}
			}
		} catch (ExpressionException e) {
			throw new XmlParseException("not readable BioNetGen: " + e.getMessage(), e);
		}
		if (!read) {
			throw new XmlParseException("not readable BioNetGen: the file has no parameters, molecule types, seed "
					+ "species, observables or reaction rules", null);
		}
		return new BioModel(name, model);
	}
}

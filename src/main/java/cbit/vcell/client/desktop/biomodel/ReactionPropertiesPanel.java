/*
 * Turns a selected ReactionStep into rows for ObjectPropertiesPanel: its structure, an equation
 * that side() builds from the reactant and product lists, and all kinetic parameters packed into
 * one multi-line value. Any other object, or null, gives no rows.
 */
package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.model.FluxReaction;
import cbit.vcell.model.Kinetics;
import cbit.vcell.model.ReactionStep;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The properties of a chosen reaction or flux: where it runs, what it turns into what, and its kinetic parameters.
 */
@SuppressWarnings("serial")
public class ReactionPropertiesPanel extends ObjectPropertiesPanel {
	public ReactionPropertiesPanel() {
		setName("ReactionPropertiesPanel");
	}

	@Override
	protected Map<String, String> propertiesOf(Object object) {
		Map<String, String> properties = new LinkedHashMap<>();
		if (object instanceof ReactionStep reaction) {
			properties.put("Name", reaction.getName());
			properties.put("Kind", reaction instanceof FluxReaction ? "Flux across a membrane" : "Reaction");
			properties.put("Structure", reaction.getStructure().getName());
			// Reactants A and B and product C, each with stoichiometry 1, read "A → C" style as "A
			// + B → C"; any other stoichiometry is written before its species' name, and a side
			// with no participants is an empty string.
			properties.put("Equation", side(reaction.getReactants()) + " \u2192 " + side(reaction.getProducts()));
			StringBuilder parameters = new StringBuilder();
			for (Kinetics.KineticsParameter parameter : reaction.getKinetics().getKineticsParameters()) {
				// The newline goes only between parameters, so the first one has no blank line
				// before it; a missing expression or unit simply leaves that part out of the line.
				parameters.append(parameters.length() == 0 ? "" : "\n").append(parameter.getName()).append(" = ")
						.append(parameter.getExpression() == null ? "" : parameter.getExpression().infix())
						.append(parameter.getUnitDefinition() == null ? "" : " " + parameter.getUnitDefinition().getSymbolUnicode());
			}
			properties.put("Kinetic parameters", parameters.toString());
		}
		return properties;
	}

	private static String side(List<ReactionStep.Participant> participants) {
		return participants.stream()
				.map(p -> (p.stoichiometry() == 1 ? "" : p.stoichiometry() + " ") + p.speciesContext().getName())
				.collect(Collectors.joining(" + "));
	}
}

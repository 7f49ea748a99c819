package cbit.vcell.model;

import cbit.vcell.parser.NameScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A reaction in one structure: its reactants and products with their stoichiometry, and its kinetics. The reaction is
 * the name scope of its kinetic parameters.
 */
public class ReactionStep implements BioModelEntityObject, NameScope {
	/** A species taking part, and how many of it one reaction event uses or makes. */
	public record Participant(SpeciesContext speciesContext, int stoichiometry) {
	}

	private final String name;
	private final Structure structure;
	private final List<Participant> reactants = new ArrayList<>();
	private final List<Participant> products = new ArrayList<>();
	private final Kinetics kinetics = new Kinetics(this);

	ReactionStep(String name, Structure structure) {
		this.name = name;
		this.structure = structure;
	}

	@Override
	public String getName() {
		return name;
	}

	public Structure getStructure() {
		return structure;
	}

	public Kinetics getKinetics() {
		return kinetics;
	}

	public void addReactant(SpeciesContext speciesContext, int stoichiometry) {
		reactants.add(new Participant(speciesContext, stoichiometry));
	}

	public void addProduct(SpeciesContext speciesContext, int stoichiometry) {
		products.add(new Participant(speciesContext, stoichiometry));
	}

	public List<Participant> getReactants() {
		return Collections.unmodifiableList(reactants);
	}

	public List<Participant> getProducts() {
		return Collections.unmodifiableList(products);
	}

	@Override
	public String toString() {
		return name;
	}
}

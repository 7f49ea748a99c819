package cbit.vcell.client.desktop.biomodel;

import cbit.vcell.biomodel.ModelUnitConverter;
import cbit.vcell.model.ModelUnitSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.units_vcell.TokenMgrError;

/**
 * The application-wide collection of named {@link ModelUnitSystem} choices, seeded
 * with the two that ship with VCell and extendable with any number the user names.
 * User additions are persisted through a {@link Store}.
 *
 * {@link Store} sits between this class and the {@link java.util.prefs.Preferences}
 * API, so a test can supply its own.
 */
public class UnitSystemLibrary {
	/** Where {@link #getShared()} keeps it across sessions, or where a test keeps its own. */
	public interface Store {
		/**
		 * May return null, meaning nothing is stored; otherwise the text is in the
		 * one-entry-per-line form save() writes.
		 */
		String read();
		void write(String text);
	}

	private static final Logger logger = LogManager.getLogger(UnitSystemLibrary.class);

	private static final String PREFERENCE_KEY = "userUnitSystems";
	public static final String VCELL_DEFAULT = "VCell Default";
	public static final String SBML_COMPATIBLE = "SBML Compatible";
	/** Longest name {@link #nameProblem(String)} accepts. */
	static final int MAX_NAME_LENGTH = 60;

	/**
	 * Created lazily, and read or written only inside the synchronized getShared().
	 */
	private static UnitSystemLibrary shared = null;

	public record NamedUnitSystem(String name, ModelUnitSystem unitSystem, boolean builtIn) {
		public boolean hasUnits(ModelUnitSystem other) {
			// Null units never match, so a panel with no model units selects nothing.
			return other != null && unitSystem.compareEqual(other);
		}

		//	So a JComboBox shows a usable default without a hand-written renderer.
		@Override
		public String toString() {
			return name;
		}
	}

	private final Store store;
	private final List<NamedUnitSystem> userSystems = new ArrayList<>();
	private final List<WeakReference<Runnable>> listeners = new ArrayList<>();

	public UnitSystemLibrary(Store store) {
		this.store = store;
		load();
	}

	/** The library kept in the user's preferences, shared application-wide. */
	public static synchronized UnitSystemLibrary getShared() {
		if (shared == null) {
			// All user additions are one string under PREFERENCE_KEY in this package's node.
			Preferences node = Preferences.userNodeForPackage(UnitSystemLibrary.class);
			shared = new UnitSystemLibrary(new Store() {
				@Override
				public String read() {
					return node.get(PREFERENCE_KEY, "");
				}

				@Override
				public void write(String text) {
					node.put(PREFERENCE_KEY, text);
				}
			});
		}
		return shared;
	}

	/** All systems, built-in first. */
	public List<NamedUnitSystem> getAll() {
		// A new list on each call, with the built-ins created fresh, so callers may add to it
		// without changing the library.
		List<NamedUnitSystem> all = new ArrayList<>();
		all.add(new NamedUnitSystem(VCELL_DEFAULT, ModelUnitSystem.createDefaultVCModelUnitSystem(), true));
		all.add(new NamedUnitSystem(SBML_COMPATIBLE, ModelUnitConverter.createSbmlModelUnitSystem(), true));
		all.addAll(userSystems);
		return all;
	}

	public NamedUnitSystem find(String name) {
		for (NamedUnitSystem found : getAll()) {
			// The match ignores case, so nameProblem also rejects a name that differs from an
			// existing one, built in or not, only in case.
			if (found.name().equalsIgnoreCase(name)) {
				return found;
			}
		}
		return null;
	}

	/** The named system whose units are these, if there is one; the same comparison {@link NamedUnitSystem#hasUnits(ModelUnitSystem)} uses. */
	public NamedUnitSystem findWithUnits(ModelUnitSystem units) {
		for (NamedUnitSystem named : getAll()) {
			// Returns the first match. Built-ins come first, so they win over a user system with
			// the same units.
			if (named.hasUnits(units)) {
				return named;
			}
		}
		return null;
	}

	/** Why a name is not acceptable as typed, or null if it is fine. */
	public String nameProblem(String name) {
		if (name == null || name.isBlank()) {
			return "Enter a name";
		}
		if (!name.equals(name.strip())) {
			return "Remove the spaces at the start or end";
		}
		if (name.length() > MAX_NAME_LENGTH) {
			return "Use at most " + MAX_NAME_LENGTH + " characters";
		}
		//	A tab or line break would break the saved format of one tab-separated entry per line.
		if (name.chars().anyMatch(Character::isISOControl)) {
			return "Remove the tab, line break or other invisible character";
		}
		if (find(name) != null) {
			return "There's already a unit system named \u201C" + find(name).name() + "\u201D";
		}
		return null;
	}

	/** Add {@code unitSystem} under {@code name}, failing if {@code name} is already used, built-in or not. */
	public NamedUnitSystem add(String name, ModelUnitSystem unitSystem) {
		String problem = nameProblem(name);
		if (problem != null) {
			throw new IllegalArgumentException(problem);
		}
		NamedUnitSystem named = new NamedUnitSystem(name, unitSystem, false);
		userSystems.add(named);
		save();
		return named;
	}

	public void remove(NamedUnitSystem unitSystem) {
		if (unitSystem.builtIn()) {
			throw new IllegalArgumentException(unitSystem.name() + " is built in");
		}
		// Removes by exact name. Saving, and so the listeners, happen only when something was
		// removed.
		if (userSystems.removeIf(stored -> stored.name().equals(unitSystem.name()))) {
			save();
		}
	}

	/** Runs {@code listener} after every {@link #add(String, ModelUnitSystem)}/{@link #remove(NamedUnitSystem)}; held weakly, so the caller must keep its own reference. */
	public void addChangeListener(Runnable listener) {
		listeners.add(new WeakReference<>(listener));
	}

	private void save() {
		StringBuilder text = new StringBuilder();
		for (NamedUnitSystem unitSystem : userSystems) {
			// Each entry is the name plus seven tab-separated symbols in symbols() order: eight
			// fields, which is exactly what load() requires.
			text.append(unitSystem.name());
			for (String symbol : symbols(unitSystem.unitSystem())) {
				text.append('\t').append(symbol);
			}
			text.append('\n');
		}
		store.write(text.toString());
		// Drops references whose listener has been collected.
		listeners.removeIf(held -> held.get() == null);
		// Iterates a copy so a listener that registers another during its run doesn't break the
		// loop. Listeners run after the store has been written.
		for (WeakReference<Runnable> held : new ArrayList<>(listeners)) {
			Runnable listener = held.get();
			if (listener != null) {
				listener.run();
			}
		}
	}

	private void load() {
		String text = store.read();
		if (text == null) {
			return;
		}
		for (String line : text.split("\n")) {
			String[] fields = line.split("\t");
			// An empty store text splits into one empty line, which fails this check. Any other
			// line with the wrong number of fields is skipped the same way, without a warning.
			if (fields.length != 8) {
				continue;
			}
			try {
				ModelUnitSystem unitSystem = ModelUnitSystem.createVCModelUnitSystem( fields[1],
					fields[2], fields[3], fields[4], fields[5], fields[6], fields[7]);
				//	Skip entries whose name is unacceptable, such as one that clashes with another.
				if (nameProblem(fields[0]) == null) {
					// Entries are checked in order, so of two names that match ignoring case, only
					// the first loaded is kept.
					userSystems.add(new NamedUnitSystem(fields[0], unitSystem, false));
				}
			} catch (RuntimeException | TokenMgrError e) {
				//	An entry VCell can't read is skipped with a warning.
				logger.warn("Skipping saved unit system \"" + fields[0] + "\": " + e.getMessage());
			}
		}
	}

	//	the seven unit symbols, in createVCModelUnitSystem argument
	//		order: volume substance, membrane substance, lumped reaction
	//		substance, volume, area, length, time
	static String[] symbols(ModelUnitSystem unitSystem) {
		return new String[] {
			unitSystem.getVolumeSubstanceUnit().getSymbol(),
			unitSystem.getMembraneSubstanceUnit().getSymbol(),
			unitSystem.getLumpedReactionSubstanceUnit().getSymbol(),
			unitSystem.getVolumeUnit().getSymbol(),
			unitSystem.getAreaUnit().getSymbol(),
			unitSystem.getLengthUnit().getSymbol(),
			unitSystem.getTimeUnit().getSymbol() };
	}

}

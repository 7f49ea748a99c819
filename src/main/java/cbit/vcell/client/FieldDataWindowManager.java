package cbit.vcell.client;

/**
 * The field data window. Only its callback type is named, by the request manager's signatures; no job here reaches it.
 */
public class FieldDataWindowManager {
	/** Told the data symbol the user chose. */
	public interface DataSymbolCallBack {
	}
}

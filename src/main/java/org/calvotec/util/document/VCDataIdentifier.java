package org.calvotec.util.document;

/**
 * Names a set of simulation results. Named only by the request manager's signatures; no job here reaches it.
 */
public interface VCDataIdentifier {
}

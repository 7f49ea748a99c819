package cbit.vcell.client;

/**
 * Runs a document window's simulations and follows their status.
 */
public class ClientSimManager {
}

package cbit.vcell.simdata;

/**
 * Reads simulation results. Named only by the request manager's signatures; no job here reaches it.
 */
public class DataManager {
}

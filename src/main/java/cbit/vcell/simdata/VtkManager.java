package cbit.vcell.simdata;

/**
 * Reads spatial results as meshes. Named only by the request manager's signatures; no job here reaches it.
 */
public class VtkManager {
}

package cbit.vcell.simdata;

/**
 * The output functions results are read with. Named only by the request manager's signatures; no job here reaches it.
 */
public class OutputContext {
}

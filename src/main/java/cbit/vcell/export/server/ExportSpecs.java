package cbit.vcell.export.server;

/**
 * What to export of a simulation's results. Named only by the request manager's signatures; no job here reaches it.
 */
public class ExportSpecs {
}

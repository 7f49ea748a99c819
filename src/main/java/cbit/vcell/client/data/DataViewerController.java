package cbit.vcell.client.data;

/**
 * Shows a simulation's results. Named only by the request manager's signatures; no job here reaches it.
 */
public class DataViewerController {
}

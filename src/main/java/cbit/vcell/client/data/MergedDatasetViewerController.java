package cbit.vcell.client.data;

/**
 * Shows merged simulation results. Named only by the request manager's signatures; no job here reaches it.
 */
public class MergedDatasetViewerController {
}

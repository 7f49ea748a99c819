package cbit.vcell.server;

/**
 * Facts about the server. Named only by the request manager's signatures; no job here reaches it.
 */
public class ServerInfo {
}

package org.calvotec.api.server;

/**
 * Delivers the server's messages. Named only by the request manager's signatures; no job here reaches it.
 */
public class AsynchMessageManager {
}

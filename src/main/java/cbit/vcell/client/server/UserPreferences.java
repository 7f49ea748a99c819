package cbit.vcell.client.server;

/**
 * The user's preferences. Named only by the request manager's signatures; no job here reaches it.
 */
public class UserPreferences {
}

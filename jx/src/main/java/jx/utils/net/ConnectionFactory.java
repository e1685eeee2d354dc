/*
 * Holds three private integer constants for a keep-alive duration, a keep-alive monitor interval
 * and a default timeout.
 */
package jx.utils.net;

public class ConnectionFactory {
    	private static final int KEEP_ALIVE_DURATION_SECS = 20;
    	private static final int KEEP_ALIVE_MONITOR_INTERVAL_SECS = 5;
	private static final int DEFAULT_TIMEOUT_MILLIS = 30000;
}

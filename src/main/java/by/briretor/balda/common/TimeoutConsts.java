/*
 * Holds the shared timing constants. HEARTBEAT_TIMEOUT of 15000 equals three HEARTBEAT_PERIODs of
 * 5000, and RECONNECT_TIMEOUT of 30000 is twice HEARTBEAT_TIMEOUT.
 */
package by.briretor.balda.common;

public class TimeoutConsts {

	public static final int     HEARTBEAT_PERIOD                            = 5000;
	public static final int     HEARTBEAT_TIMEOUT                           = 15000;
	public static final int     RECONNECT_TIMEOUT                           = 30000;

}

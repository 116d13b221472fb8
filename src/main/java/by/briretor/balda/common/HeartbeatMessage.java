package by.briretor.balda.common;

/**
 * Only the header and the inherited timestamp travel; TimeoutConsts holds the heartbeat timing.
 */
public class HeartbeatMessage extends Message {

	private static final long serialVersionUID = 1353723385864601180L;

	// Keep-alive message, without any additional payload
	
	@Override
	protected byte getHeader() {			
		return MSG_HEARTBEAT;
	}

}

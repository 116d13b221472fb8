/*
 * Carries a single lastTimestamp with no token. It has no setter, so the value comes only from the
 * one-argument constructor, and the no-arg form leaves it 0.
 */
package by.briretor.balda.common;

public class ReconnectedMessage extends Message {

	private static final long serialVersionUID = 3112315154650709694L;

	private long lastTimestamp;
	
	public ReconnectedMessage() {}
	
	public ReconnectedMessage(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}

	
	public long getLastTimestamp() {
		return lastTimestamp;
	}

	@Override
	protected byte getHeader() {			
		return MSG_RECONNECT;
	}

}

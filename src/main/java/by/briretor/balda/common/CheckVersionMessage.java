/*
 * Client request carrying the sender's token and an int version under the check-version header.
 */
package by.briretor.balda.common;

public class CheckVersionMessage extends ClientMessage {
	
	private static final long serialVersionUID = 8490332645821775244L;

	/**
	 * Set only by the two-argument constructor or setVersion; the no-arg form leaves it 0.
	 */
	private int version;
	

	public CheckVersionMessage() {
	}
	
	public CheckVersionMessage(String token, int version) {
		super(token);
		this.version = version;
	}
	
	
	public int getVersion() {
		return version;
	}

	@Override
	protected byte getHeader() {			
		return MSG_CHECK_VERSION;
	}


	public void setVersion(int version) {
		this.version = version;
	}


}

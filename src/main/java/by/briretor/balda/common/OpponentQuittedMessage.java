/*
 * Carries one boolean, disconnect, under the opponent-quitted header.
 */
package by.briretor.balda.common;

public class OpponentQuittedMessage extends Message {

	private static final long serialVersionUID = 8155888894909944750L;
	
	/**
	 * False unless setDisconnect(true) is called, because no constructor takes this value.
	 */
	private boolean disconnect;
	
	public boolean isDisconnect() {
		return disconnect;
	}

	public void setDisconnect(boolean disconnect) {
		this.disconnect = disconnect;
	}

	@Override
	protected byte getHeader() {			
		return MSG_OPPONENT_QUITTED;
	}

}

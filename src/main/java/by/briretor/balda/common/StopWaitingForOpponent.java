/*
 * Client request carrying only the sender's token, tagged with the header for stopping the wait
 * for an opponent.
 */
package by.briretor.balda.common;

public class StopWaitingForOpponent extends ClientMessage {

	private static final long serialVersionUID = 1181133965914476542L;

	public StopWaitingForOpponent() {}
	
	public StopWaitingForOpponent(String token) {
		super(token);		
	}
	
	@Override
	protected byte getHeader() {			
		return MSG_STOP_WAITING_FOR_OPPONENT;
	}

}

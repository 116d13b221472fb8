/*
 * Client request to quit a game, carrying the sender's token and a noAnswer flag.
 */
package by.briretor.balda.common;

public class QuitGameMessage extends ClientMessage {

	private static final long serialVersionUID = -923451243826475113L;
	
	/**
	 * Settable only through the two-argument constructor; the no-arg form leaves it false.
	 */
	private boolean noAnswer;
	
	public QuitGameMessage() {}
	
	public QuitGameMessage(String token, boolean noAnswer) {
		super(token);
		this.noAnswer = noAnswer;
	}

	
	public boolean isNoAnswer() {
		return noAnswer;
	}

	@Override
	protected byte getHeader() {			
		return MSG_QUIT_GAME;
	}

}

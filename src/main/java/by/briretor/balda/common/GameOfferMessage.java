/*
 * Carries another user's token and a user name under the game-offer header. It extends Message
 * directly, not ClientMessage, so it has no sender token of its own.
 */
package by.briretor.balda.common;

public class GameOfferMessage extends Message {

	private static final long serialVersionUID = -3007624388416592329L;
	
	/**
	 * Null when built with the no-arg constructor, until setRemoteToken is called.
	 */
	private String remoteToken;
	private String userName;
	
	
	public GameOfferMessage() {}
	
	public GameOfferMessage(String remoteToken, String userName) {
		this.remoteToken = remoteToken;
		this.userName = userName;
	}

	
	public String getRemoteToken() {
		return remoteToken;
	}

	
	public String getUserName() {
		return userName;
	}

	@Override
	protected byte getHeader() {			
		return MSG_GAME_OFFER;
	}


	public void setRemoteToken(String remoteToken) {
		this.remoteToken = remoteToken;
	}


	public void setUserName(String userName) {
		this.userName = userName;
	}

}

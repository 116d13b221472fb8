/*
 * Client request carrying the sender's token plus a second token, remoteToken, under the
 * make-game-offer header. Both tokens can also be filled in later through the setters.
 */
package by.briretor.balda.common;

public class MakeGameOfferMessage extends ClientMessage {

	private static final long serialVersionUID = 40416213513251042L;
	
	private String remoteToken;
	
	
	public MakeGameOfferMessage() {}
	
	public MakeGameOfferMessage(String token, String remoteToken) {
		super(token);
		this.remoteToken = remoteToken;
	}

	
	public String getRemoteToken() {
		return remoteToken;
	}




	@Override
	protected byte getHeader() {			
		return MSG_MAKE_GAME_OFFER;
	}


	public void setRemoteToken(String remoteToken) {
		this.remoteToken = remoteToken;
	}


}

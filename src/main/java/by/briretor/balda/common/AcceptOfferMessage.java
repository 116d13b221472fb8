/*
 * Client request carrying only the sender's token, tagged with the header for accepting a game
 * offer.
 */
package by.briretor.balda.common;

public class AcceptOfferMessage extends ClientMessage {

	private static final long serialVersionUID = -5058294452894051612L;

	public AcceptOfferMessage() {}
	
	public AcceptOfferMessage(String token) {
		super(token);		
	}
	
	@Override
	protected byte getHeader() {			
		return MSG_ACCEPT_GAME_OFFER;
	}

}

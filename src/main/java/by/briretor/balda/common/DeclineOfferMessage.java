/*
 * Client request carrying only the sender's token, tagged with the header for declining a game
 * offer.
 */
package by.briretor.balda.common;

public class DeclineOfferMessage extends ClientMessage {

	private static final long serialVersionUID = -5856215737835830768L;

	public DeclineOfferMessage() {}
	
	public DeclineOfferMessage(String token) {
		super(token);		
	}
	
	@Override
	protected byte getHeader() {			
		return MSG_DECLINE_OFFER;
	}

}

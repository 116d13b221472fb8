/*
 * Client request carrying only the sender's token, tagged with the header for rejecting an offer.
 */
package by.briretor.balda.common;

public class RejectOfferMessage extends ClientMessage {

	private static final long serialVersionUID = 860392068076427199L;

	public RejectOfferMessage() {}
	
	public RejectOfferMessage(String token) {
		super(token);		
	}
	
	@Override
	protected byte getHeader() {			
		return MSG_REJECT_OFFER;
	}

}

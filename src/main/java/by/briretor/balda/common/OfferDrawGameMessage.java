/*
 * Client request carrying only the sender's token, tagged with the header for offering a draw
 * game.
 */
package by.briretor.balda.common;

public class OfferDrawGameMessage extends ClientMessage {

	private static final long serialVersionUID = 6261868540334008988L;

	public OfferDrawGameMessage() {}
	
	public OfferDrawGameMessage(String token) {
		super(token);		
	}
	
	@Override
	protected byte getHeader() {		
		return MSG_OFFER_DRAW_GAME;
	}

}

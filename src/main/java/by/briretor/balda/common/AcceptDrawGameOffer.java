/*
 * Client request carrying only the sender's token, tagged with the header for accepting a
 * draw-game offer.
 */
package by.briretor.balda.common;

public class AcceptDrawGameOffer extends ClientMessage {

	private static final long serialVersionUID = 8304988926431048278L;

	public AcceptDrawGameOffer() {}
	
	public AcceptDrawGameOffer(String token) {
		super(token);		
	}
	
	@Override
	protected byte getHeader() {
		return MSG_ACCEPT_DRAW_GAME_OFFER;
	}

}

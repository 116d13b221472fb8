/*
 * Client request carrying only the sender's token, tagged with the header for declining a
 * draw-game offer.
 */
package by.briretor.balda.common;

public class DeclineDrawGameOffer extends ClientMessage {

	private static final long serialVersionUID = 3391743557494874321L;

	public DeclineDrawGameOffer() {}
	
	public DeclineDrawGameOffer(String token) {
		super(token);		
	}
	
	@Override
	protected byte getHeader() {
		return MSG_DECLINE_DRAW_GAME_OFFER;
	}

}

/*
 * Message with no payload beyond header and timestamp, tagged as draw-game offer declined.
 */
package by.briretor.balda.common;

public class DrawGameOfferDeclined extends Message {

	private static final long serialVersionUID = -6435463228080724042L;

	@Override
	protected byte getHeader() {		
		return MSG_DRAW_GAME_OFFER_DECLINED;
	}

}

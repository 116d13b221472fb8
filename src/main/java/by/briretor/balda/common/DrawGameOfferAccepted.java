/*
 * Message with no payload beyond header and timestamp, tagged as draw-game offer accepted.
 */
package by.briretor.balda.common;

public class DrawGameOfferAccepted extends Message {

	private static final long serialVersionUID = -176867965470519914L;

	@Override
	protected byte getHeader() {		
		return MSG_DRAW_GAME_OFFER_ACCEPTED;
	}

}

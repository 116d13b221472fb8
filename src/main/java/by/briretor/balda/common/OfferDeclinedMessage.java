/*
 * Message with no payload beyond header and timestamp, tagged as offer declined.
 */
package by.briretor.balda.common;

public class OfferDeclinedMessage extends Message {

	private static final long serialVersionUID = -3853630932176231838L;

	@Override
	protected byte getHeader() {			
		return MSG_OFFER_DECLINED;
	}

}

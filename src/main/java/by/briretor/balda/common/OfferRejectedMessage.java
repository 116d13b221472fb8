/*
 * Message with no payload beyond header and timestamp, tagged as offer rejected.
 */
package by.briretor.balda.common;

public class OfferRejectedMessage extends Message {

	private static final long serialVersionUID = 806953049803555047L;

	@Override
	protected byte getHeader() {			
		return MSG_OFFER_REJECTED;
	}

}

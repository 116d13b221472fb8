/*
 * Message with no payload beyond header and timestamp, tagged as move approved.
 */
package by.briretor.balda.common;

public class MoveApprovedMessage extends Message {

	private static final long serialVersionUID = 6027176219222045026L;

	@Override
	protected byte getHeader() {			
		return MSG_MOVE_APPROVED;
	}

}

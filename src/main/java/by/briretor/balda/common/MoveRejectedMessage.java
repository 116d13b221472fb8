/*
 * Message with no payload beyond header and timestamp, tagged as move rejected.
 */
package by.briretor.balda.common;

public class MoveRejectedMessage extends Message {

	private static final long serialVersionUID = -1382754465044804764L;

	@Override
	protected byte getHeader() {			
		return MSG_MOVE_REJECTED;
	}
	
}

/*
 * Message with no payload beyond header and timestamp, tagged as user is busy.
 */
package by.briretor.balda.common;

public class UserIsBusyMessage extends Message {

	private static final long serialVersionUID = 2067608607113477744L;

	@Override
	protected byte getHeader() {			
		return MSG_USER_IS_BUSY;
	}

}

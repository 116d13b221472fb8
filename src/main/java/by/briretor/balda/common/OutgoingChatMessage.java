/*
 * Client chat request carrying the sender's token, a destination token and one text string under
 * the outgoing-chat header. It has no setters, so destination and text are set only through the
 * three-argument constructor.
 */
package by.briretor.balda.common;

public class OutgoingChatMessage extends ClientMessage {

	private static final long serialVersionUID = 7196191214011815845L;
	
	private String destToken;
	private String message;
	
	public OutgoingChatMessage() {}
	
	public OutgoingChatMessage(String token,
			String destToken,
			String message) {
		super(token);
		this.message = message;
		this.destToken = destToken;
	}

	
	public String getDestToken() {
		return destToken;
	}

	
	public String getMessage() {
		return message;
	}

	@Override
	protected byte getHeader() {			
		return MSG_OUTGOING_CHAT_MESSAGE;
	}

}

/*
 * Carries a batch of chat entries with a token and a name under the ingoing-chat header. Every
 * field is set only by the three-argument constructor, because there are no setters.
 */
package by.briretor.balda.common;

import java.io.Serializable;

public class IngoingChatMessage extends Message {

	private static final long serialVersionUID = 7196191214011815845L;
	
	/**
	 * A single chat line with its text, author name, timestamp and token. It implements
	 * Serializable itself so that an array of entries can be serialized inside the outer message.
	 */
	public static class MessageEntry implements Serializable {

		private static final long serialVersionUID = 3564931985762795533L;
		
		public String message;
		public String userName;
		public long timestamp;
		public String token;
	}
	
	private String token;
	private String name;
	/**
	 * Stored and returned as the same array reference, so changes a caller makes to the array show
	 * through getMessages.
	 */
	private MessageEntry[] messages;
	
	public IngoingChatMessage() {}
	
	public IngoingChatMessage(String token,
			String name,
			MessageEntry[] messages) {
		this.messages = messages;
		this.token = token;
		this.name = name;
	}

	
	

	
	public String getToken() {
		return token;
	}

	
	public String getName() {
		return name;
	}

	
	public MessageEntry[] getMessages() {
		return messages;
	}

	@Override
	protected byte getHeader() {			
		return MSG_INGOING_CHAT_MESSAGE;
	}

}

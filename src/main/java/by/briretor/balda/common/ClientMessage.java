/*
 * Base for messages that carry the sender's token next to the header and timestamp inherited from
 * Message. The token's getter and setter are final, so no subclass can change how it is stored.
 */
package by.briretor.balda.common;

public abstract class ClientMessage extends Message {

	private static final long serialVersionUID = 5178367144885260109L;
	
	private String token;
	
	public ClientMessage() {}
	
	public ClientMessage(String token) {
		this.token = token;
	}
	
	public final String getToken() {
		return token;
	}
	
	public final void setToken(String token) {
		this.token = token;
	}
	
}

/*
 * Client login request carrying the sender's token, a user name and a language under the login
 * header. ReconnectMessage extends it and keeps these fields but reports its own header.
 */
package by.briretor.balda.common;

import by.briretor.balda.domain.Language;

public class LoginMessage extends ClientMessage {
	
	private static final long serialVersionUID = 1005709864943018926L;

	private String userName;
	private Language language;


	/**
	 * The no-arg form leaves token, user name and language null until the setters or setToken fill
	 * them in.
	 */
	public LoginMessage() {
	}
	
	public LoginMessage(String token, String userName, Language language) {
		super(token);
		this.userName = userName;
		this.language = language;
	}
	

	

	
	public Language getLanguage() {
		return language;
	}

	
	public String getUserName() {
		return userName;
	}

	@Override
	protected byte getHeader() {			
		return MSG_LOGIN;
	}


	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}


}

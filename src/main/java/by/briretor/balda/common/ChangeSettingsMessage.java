/*
 * Client request carrying the sender's token plus a new user name and language under the
 * change-settings header.
 */
package by.briretor.balda.common;

import by.briretor.balda.domain.Language;

public class ChangeSettingsMessage extends ClientMessage {
	
	private static final long serialVersionUID = -1923157374530623999L;

	private String userName;
	private Language language;


	/**
	 * The no-arg form leaves token, user name and language null until the setters or setToken fill
	 * them in.
	 */
	public ChangeSettingsMessage() {
	}
	
	public ChangeSettingsMessage(String token, String userName, Language language) {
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
		return MSG_CHANGE_SETTINGS;
	}


	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}


}

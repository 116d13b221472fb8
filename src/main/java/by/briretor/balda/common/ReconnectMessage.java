/*
 * Login request extended with a lastTimestamp. It inherits token, user name and language from
 * LoginMessage but overrides getHeader, so its header is MSG_RECONNECT instead of MSG_LOGIN.
 */
package by.briretor.balda.common;

import by.briretor.balda.domain.Language;

public class ReconnectMessage extends LoginMessage {

	private static final long serialVersionUID = -2769174934251528407L;
	
	/**
	 * Has no setter, so it stays 0 unless the four-argument constructor is used.
	 */
	private long lastTimestamp;
	
	public ReconnectMessage() {}
	
	public ReconnectMessage(String token, String userName, Language language, long lastTimestamp) {
		super(token, userName, language);
		this.lastTimestamp = lastTimestamp;
	}

	
	public long getLastTimestamp() {
		return lastTimestamp;
	}

	@Override
	protected byte getHeader() {			
		return MSG_RECONNECT;
	}

}

/*
 * Carries a single boolean outcome under the login-result header.
 */
package by.briretor.balda.common;

public class LoginResultMessage extends Message {

	private static final long serialVersionUID = 2742142515767994206L;
	
	/**
	 * False by default, so a message built with the no-arg constructor reports failure unless
	 * setOk(true) is called.
	 */
	private boolean ok;
	
	public LoginResultMessage() {}
	
	public LoginResultMessage(boolean ok) {
		this.ok = ok;
	}

	
	public boolean isOk() {
		return ok;
	}

	@Override
	protected byte getHeader() {			
		return MSG_LOGIN_RESULT;
	}


	public void setOk(boolean ok) {
		this.ok = ok;
	}

}

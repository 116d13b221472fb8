/*
 * Users-list request that keeps its own token field instead of extending ClientMessage. Because of
 * that, it is not a ClientMessage, and its token is reached only through this class's getter.
 */
package by.briretor.balda.common;

public class GetUsersListMessage extends Message {

	private static final long serialVersionUID = -4827242561906200293L;
	
	private String token;
	
	public GetUsersListMessage() {}
	
	public GetUsersListMessage(String token) {
		this.token = token;
	}

	
	public String getToken() {
		return token;
	}

	@Override
	protected byte getHeader() {			
		return MSG_GET_USERS_LIST;
	}


	public void setToken(String token) {
		this.token = token;
	}

}

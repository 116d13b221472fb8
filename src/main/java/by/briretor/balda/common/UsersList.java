/*
 * Carries an array of users, each a token and a user name, under the users-list header.
 */
package by.briretor.balda.common;

import java.io.Serializable;

public class UsersList extends Message {

	private static final long serialVersionUID = -1914084298626416019L;
	
	/**
	 * One entry with public token and userName fields. It implements Serializable so the array can
	 * be serialized inside the outer message.
	 */
	public static class UserInfo implements Serializable {
		
		private static final long serialVersionUID = -8544329037586670917L;

		public String token;	
		public String userName;
	}

	/**
	 * Stored and returned as the same array reference given to the constructor or setter; it is
	 * null when the message is built empty.
	 */
	private UserInfo[] infos;
	
	public UsersList() {}
	
	public UsersList(UserInfo[] infos) {
		this.infos = infos;
	}

	
	public UserInfo[] getInfos() {
		return infos;
	}

	@Override
	protected byte getHeader() {			
		return MSG_USERS_LIST;
	}

	public void setInfos(UserInfo[] infos) {
		this.infos = infos;
	}

}

/*
 * Carries the data needed to begin a game: the opponent's name, a first-turn flag, a word, an int
 * timeout and a token. Every field has a getter and a setter, so the message can be built with the
 * five-argument constructor or built empty and filled in.
 */
package by.briretor.balda.common;

public class StartGameMessage extends Message {

	private static final long serialVersionUID = 7730258029889744895L;
	
	private String opponentName;
	/**
	 * False by default, so a message built empty has firstTurn unset until setFirstTurn(true) is
	 * called.
	 */
	private boolean firstTurn;
	private String word;
	/**
	 * No unit is fixed in this class; when built empty it defaults to 0.
	 */
	private int timeout;
	/**
	 * Declared here on a Message subclass, not inherited from ClientMessage, so this token is
	 * reachable only through this class's accessors.
	 */
	private String token;
	
	public StartGameMessage() {}
	
	public StartGameMessage(
			String opponentName,
			boolean firstTurn,
			String word,
			int timeout,
			String token) {
		this.opponentName = opponentName;
		this.firstTurn = firstTurn;
		this.word = word;
		this.timeout = timeout;
		this.token = token;
	}


	
	public String getToken() {
		return token;
	}



	public void setToken(String token) {
		this.token = token;
	}



	public String getOpponentName() {
		return opponentName;
	}

	
	public boolean isFirstTurn() {
		return firstTurn;
	}

	
	public String getWord() {
		return word;
	}

	
	public int getTimeout() {
		return timeout;
	}

	@Override
	protected byte getHeader() {			
		return MSG_START_GAME;
	}

	public void setOpponentName(String opponentName) {
		this.opponentName = opponentName;
	}

	public void setFirstTurn(boolean firstTurn) {
		this.firstTurn = firstTurn;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}



}

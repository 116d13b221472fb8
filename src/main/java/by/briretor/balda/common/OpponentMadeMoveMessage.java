/*
 * Carries a MoveInfo under the opponent-made-move header, with no token of its own. The info can
 * be given to the constructor or set afterwards.
 */
package by.briretor.balda.common;

public class OpponentMadeMoveMessage extends Message {

	private static final long serialVersionUID = 6111636714352029661L;
	
	private MoveInfo info;
	
	public OpponentMadeMoveMessage() {}
	
	public OpponentMadeMoveMessage(MoveInfo info) {
		this.info = info;
	}
	
	public MoveInfo getInfo() {
		return info;
	}

	public void setInfo(MoveInfo info) {
		this.info = info;
	}

	@Override
	protected byte getHeader() {			
		return MSG_OPPONENT_MADE_MOVE;
	}

	/**
	 * This getter and getInfo return the same field, so callers may use either name and read the
	 * same value.
	 */
	public MoveInfo getMoveInfo() {
		return info;
	}
}

/*
 * Client request carrying the sender's token and a MoveInfo under the make-move header.
 */
package by.briretor.balda.common;

public class MakeMoveMessage extends ClientMessage {

	private static final long serialVersionUID = 5101644935950380402L;
	
	private MoveInfo info;
	
	public MakeMoveMessage() {}
	
	public MakeMoveMessage(String token, MoveInfo info) {
		super(token);
		this.info = info;
	}

	

	@Override
	protected byte getHeader() {			
		return MSG_MAKE_MOVE;
	}

	/**
	 * This getter and getInfo return the same field, so callers may use either name and read the
	 * same value.
	 */
	public MoveInfo getMoveInfo() {
		return info;
	}

	
	public MoveInfo getInfo() {
		return info;
	}

	
	public void setInfo(MoveInfo info) {
		this.info = info;
	}
	
}

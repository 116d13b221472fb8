/*
 * Carries one move, given as a protobuf MoveInfo, and hands it unchanged to the network service
 * when run; an unbound service throws ServiceNotBindedException.
 */
package by.briretor.kingsquare.network.actions;

import by.briretor.kingsquare.pages.NetworkPageController;
import by.briretor.kingsquare.proto.GameMessageProtos;

public class MakeMoveAction extends Action {
	private final GameMessageProtos.TransportMessage.MoveInfo info;
	
	public MakeMoveAction(NetworkPageController controller, GameMessageProtos.TransportMessage.MoveInfo info) {
		super(controller);
		this.info = info;
	}

	@Override
	public void run() throws ServiceNotBindedException {
		getNetworkService().makeMove(info);
	}
}

/*
 * Tells the network service that the game has finished, which throws ServiceNotBindedException
 * when the service is unbound.
 */
package by.briretor.kingsquare.network.actions;

import by.briretor.kingsquare.pages.NetworkPageController;

public class GameFinishedAction extends Action {
	public GameFinishedAction(NetworkPageController controller) {
		super(controller);
	}

	@Override
	public void run() throws ServiceNotBindedException {
		getNetworkService().gameFinished();
	}
}

/*
 * Forwards rejection of an offer to the network service; when no service is bound,
 * ServiceNotBindedException is thrown.
 */
package by.briretor.kingsquare.network.actions;

import by.briretor.kingsquare.pages.NetworkPageController;

public class RejectOfferAction extends Action {
	public RejectOfferAction(NetworkPageController controller) {
		super(controller);
	}

	@Override
	public void run() throws ServiceNotBindedException {
		getNetworkService().rejectOffer();
	}
}

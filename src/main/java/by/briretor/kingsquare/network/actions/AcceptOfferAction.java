/*
 * Accepts an incoming game offer.
 */
package by.briretor.kingsquare.network.actions;

import by.briretor.kingsquare.pages.BaseNetworkPage;
import by.briretor.kingsquare.pages.NetworkPageController;
import by.briretor.kingsquare.pages.Page;

public class AcceptOfferAction extends Action {
	public AcceptOfferAction(NetworkPageController controller) {
		super(controller);
	}

	@Override
	public void run() throws ServiceNotBindedException {
		// Closes dialog base+402 on every network page, ignoring the IllegalArgumentException from
		// pages where it is not shown.
		Page[] pages = container.getPages();
		for (Page page : pages) {
			if (page instanceof BaseNetworkPage) {
				try {
					page.dismissDialog(((BaseNetworkPage) page).getDialogBase()
							+ 402);
				} catch (IllegalArgumentException e) {
					// dialog not found
				}
			}
		}

		// Only a current network page shows its base+401 dialog and sends the acceptance; on any
		// other page nothing is sent.
		Page page = container.getCurrent();
		if (page instanceof BaseNetworkPage) {
			page.showDialog(((BaseNetworkPage) page).getDialogBase() + 401);
			getNetworkService().acceptOffer();
		}
	}
}

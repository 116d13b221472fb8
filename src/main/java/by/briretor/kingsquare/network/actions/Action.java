/*
 * Base of the network commands. The constructor captures the controller, its page container and
 * its context once, and subclasses do their work in run. getNetworkService turns a null service
 * into the checked ServiceNotBindedException, so every command must handle the unbound case.
 */
package by.briretor.kingsquare.network.actions;

import android.content.Context;

import by.briretor.kingsquare.NetworkService;
import by.briretor.kingsquare.pages.NetworkPageController;
import by.briretor.kingsquare.view.PageContainer;

public abstract class Action {
	protected final NetworkPageController controller;
	protected final PageContainer container;
	protected final Context context;

	public abstract void run() throws ServiceNotBindedException;

	public Action(NetworkPageController controller) {
		this.controller = controller;
		container = controller.getContainer();
		context = controller.getContext();
	}

	protected NetworkService getNetworkService()
			throws ServiceNotBindedException {
		NetworkService service = controller.getNetworkService();
		if (service == null) {
			throw new ServiceNotBindedException();
		}
		return service;
	}
}

/*
 * Starts the server version check while showing the connecting dialog on the current page.
 */
package by.briretor.kingsquare.network.actions;

import android.util.Log;

import by.briretor.kingsquare.NetworkService;
import by.briretor.kingsquare.pages.NetworkPageController;
import by.briretor.kingsquare.pages.Page;

public class CheckVersion extends Action {
	private static final String TAG = CheckVersion.class.getSimpleName();
	
	private final boolean force;
	
	public CheckVersion(NetworkPageController controller, boolean force) {
		super(controller);
		this.force = force;

	}

	@Override
	public void run() throws ServiceNotBindedException {
		NetworkService service = getNetworkService();
		// With force the check always runs; without it, the check runs only when the user is not
		// logged in, and otherwise only a debug line is logged.
		if (force || !service.isLoggedIn()) {
			container.getCurrent().showDialog(Page.CONNECTING_TO_SERVER_DIALOG);
			service.checkVersion();
		} else {
			Log.d(TAG, "already logged in");
		}
	}
}

/*
 * Sends a chat text to the player named by the token through the network service; both values are
 * fixed at construction.
 */
package by.briretor.kingsquare.network.actions;

import by.briretor.kingsquare.pages.NetworkPageController;

public class SendChatMessageAction extends Action {
	private final String interlocutorsToken;
	private final String text;

	public SendChatMessageAction(NetworkPageController controller,
			String interlocutorsToken, String text) {
		super(controller);
		this.interlocutorsToken = interlocutorsToken;
		this.text = text;
	}

	@Override
	public void run() throws ServiceNotBindedException {
		getNetworkService().sendChatMessage(interlocutorsToken, text);
	}
}

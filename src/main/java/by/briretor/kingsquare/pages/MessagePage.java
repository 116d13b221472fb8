/*
 * Chat screen for a conversation with one network player, identified by a token passed in the
 * prepare bundle. onPrepare registers the page as the chat-history listener, loads stored messages
 * in a background task and shows the player's status, fetching it if the bundle lacks it. Incoming
 * messages for the same token are appended on the view's thread, and sending may refresh the
 * status at most every ten seconds. Hiding the page cancels both tasks and empties the list. Back
 * unregisters the listener and marks the conversation read.
 */
package by.briretor.kingsquare.pages;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.http.HttpUtil;
import by.briretor.kingsquare.network.chat.ChatHistoryManager;
import by.briretor.kingsquare.network.chat.ChatMessageEntity;
import by.briretor.kingsquare.network.chat.ObsceneFilter;
import by.briretor.kingsquare.pages.adapter.MessagesAdapter;
import by.briretor.kingsquare.proto.GameMessageProtos;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MessagePage extends BaseNetworkPage implements ChatHistoryManager.ChatHistoryListener {
	
	public static final String TOKEN_EXTRA = "token";
	
	public static final String NAME_EXTRA = "name";
	
	public static final String ONLINE_EXTRA = "online";
	
	private static final int DIALOG_BASE = 60000;
	
	private static final int GET_STATUS_DELAY = 10 * 1000;

	private String interlocutorToken;
	
	private String interlocutorName;
	
	private EditText edit;
	
	/**
	 * Set when a status fetch completes; -1 means no fetch has completed yet, and send() treats
	 * that as due for a refresh.
	 */
	private long lastStatusUpdateTime = -1;
	
	private TextView statusTextView;
	
	private TextView nickTextView;
	
	private GetUserStatusTask getUserStatusTask;
	
	private LoadMessagesTask loadMessagesTask;
	
	private ProgressBar progress;
	
	private MessagesAdapter adapter;
	
	/**
	 * Backing list owned by the adapter; it is only modified on the UI thread and then followed by
	 * notifyDataSetChanged.
	 */
	private final List<ChatMessageEntity> messages = new ArrayList<ChatMessageEntity>();
	
	/**
	 * One Calendar reused for every incoming message to convert its millisecond timestamp into a
	 * Date.
	 */
	private final Calendar calendar = Calendar.getInstance();
		
	public MessagePage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void getUserStatus() {
		// At most one status request runs at a time; the field is cleared when the task finishes
		// uncancelled or when the page is hidden.
		if (getUserStatusTask == null) {
			getUserStatusTask = new GetUserStatusTask();
			getUserStatusTask.execute(interlocutorToken);
		}
	}
	
	@Override
	public void onHidden() {
		super.onHidden();
		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		// Cancelled tasks also check isCancelled in onPostExecute, so a late result cannot touch
		// views or fields after hiding.
		if (getUserStatusTask != null) {
			getUserStatusTask.cancel(true);
			getUserStatusTask = null;
		}
		if (loadMessagesTask != null) {
			loadMessagesTask.cancel(true);
			loadMessagesTask = null;
		}
		messages.clear();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
		final ChatHistoryManager chatHistoryManager = ChatHistoryManager.getInstance(context);
		// Unregisters before leaving so later messages no longer reach this page, then marks this
		// interlocutor's messages read.
		chatHistoryManager.setChatHistoryListener(null);
		chatHistoryManager.setInterlocutorMessagesRead(interlocutorToken);
		super.onBackPressed();
	}
	
	@Override
	public void onPrepare(final Bundle data) {
		super.onPrepare(data);
		// Focus is requested one second later rather than immediately, after the page has been
		// prepared.
		edit.postDelayed(new Runnable() {
			@Override
			public void run() {
				edit.requestFocus();
			}
		}, 1000);
		ChatHistoryManager.getInstance(context).setChatHistoryListener(this);
		if (data != null) {
			interlocutorToken = data.getString(MessagePage.TOKEN_EXTRA);
			if (data.containsKey(NAME_EXTRA)) {
				interlocutorName = data.getString(NAME_EXTRA);
				nickTextView.setText(interlocutorName);
			}
			// A known online flag is shown directly. Otherwise the status is blanked and fetched,
			// which can also show "playing".
			if (data.containsKey(ONLINE_EXTRA)) {
				int resId;
				if (data.getBoolean(ONLINE_EXTRA)) {
					resId = R.string.messages_status_online;
				} else {
					resId = R.string.messages_status_offline;
				}
				statusTextView.setText(resId);
			} else {
				statusTextView.setText("");
				getUserStatus();
			}
			progress.setVisibility(View.VISIBLE);
			loadMessagesTask = new LoadMessagesTask();
			loadMessagesTask.execute(interlocutorToken);
		}
	}
	
	private void send() {
		final String message = edit.getText().toString();
		// Empty input is ignored. Non-empty text is cleared even when no interlocutor token is
		// set, in which case it is dropped unsent.
		if (!TextUtils.isEmpty(message)) {
			edit.setText("");
			if (interlocutorToken != null) {
				getNetworkPageController().sendChatMessage(interlocutorToken, interlocutorName, ObsceneFilter.filter(message));
				// Refreshes the status when it has never been fetched or is more than 10 s old,
				// e.g. sending 12 s after the last update triggers a fetch.
				if (lastStatusUpdateTime < 0 || System.currentTimeMillis() - lastStatusUpdateTime > GET_STATUS_DELAY) {
					getUserStatus();
				}
			}
		}
	}
	
	@Override
	public void onInflated() {
		FontManager.applyFont(FontManager.Font.VESNA, this, R.id.messages_nick, R.id.messages_status);
		
		nickTextView = (TextView) findViewById(R.id.messages_nick);
		statusTextView = (TextView) findViewById(R.id.messages_status);
		
		edit = (EditText) findViewById(R.id.messages_edit_text);
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				final boolean handled;
				// Sends on the keyboard's send action or on a hardware Enter key; event is null
				// for pure IME actions, hence the null check.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					MessagePage.this.send();
					handled = true;
				} else {
					handled = false;
				}
				return handled;
			}
		});
		
		Button send = (Button) findViewById(R.id.enter_btn);
		send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MessagePage.this.send();
			}
		});
		
		progress = (ProgressBar) findViewById(R.id.messages_progress_bar);
		
		adapter = new MessagesAdapter(context, messages);
		final ListView list = (ListView) findViewById(R.id.messages_list);
		list.setAdapter(adapter);
	}
	
	@Override
	public int getDialogBase() {
		return DIALOG_BASE;
	}
	
	private class GetUserStatusTask extends AsyncTask<String, Void, HttpUtil.UserStatus> {
		
		@Override
		protected HttpUtil.UserStatus doInBackground(String... params) {
			return HttpUtil.getUserStatus(params[0]);
		}
		
		@Override
		protected void onPostExecute(HttpUtil.UserStatus status) {
			// A cancelled task leaves the field and views alone. Any status other than online or
			// playing is shown as offline.
			if (!isCancelled()) {
				MessagePage.this.getUserStatusTask = null;
				lastStatusUpdateTime = System.currentTimeMillis();
				int resId;
				switch (status) {
				case ONLINE:
					resId = R.string.messages_status_online;
					break;
				case OFFLINE:
					resId = R.string.messages_status_offline;
					break;
				case PLAYING:
					resId = R.string.messages_status_playing;
					break;
				default:
					resId = R.string.messages_status_offline;
					break;
				}
				statusTextView.setText(resId);
			}
		}
		
	}
	
	@Override
	public void onMessageReceived(boolean ingoing, GameMessageProtos.TransportMessage.IngoingChatMessage.MessageEntry message) {
		if (message != null && messages != null) {
			// Messages for other conversations are ignored. The entity is built here, but the list
			// change is posted so it happens on the view's thread.
			if (interlocutorToken != null && interlocutorToken.equals(message.getToken())) {
				final ChatMessageEntity entity = new ChatMessageEntity();
				entity.setIngoing(ingoing);
				entity.setText(message.getMessage());
				calendar.setTimeInMillis(message.getTimestamp());
				entity.setTimestamp(calendar.getTime());
				entity.setToken(message.getToken());
				entity.setUserName(message.getUsername());
				post(new Runnable() {
					@Override
					public void run() {
						messages.add(entity);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}
	
	private class LoadMessagesTask extends AsyncTask<String, Void, List<ChatMessageEntity>> {

		@Override
		protected List<ChatMessageEntity> doInBackground(String... params) {
			final String token = params[0];
			return ChatHistoryManager.getInstance(context).getMessages(token);
		}
		
		@Override
		protected void onPostExecute(List<ChatMessageEntity> result) {
			if (!isCancelled()) {
				loadMessagesTask = null;
				progress.setVisibility(View.INVISIBLE);
				// An empty history keeps any messages already in the list (for example ones
				// received during loading). A non-empty one replaces the list.
				if (result.isEmpty()) {
					adapter.notifyDataSetChanged();
				} else {
					messages.clear();
					messages.addAll(result);
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
	/**
	 * Token of the conversation set by the last prepare; it stays set after the page is hidden.
	 */
	public String getActiveInterlocutorToken() {
		return interlocutorToken;
	}

}

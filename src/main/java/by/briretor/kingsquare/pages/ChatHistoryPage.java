/*
 * Lists the user's past chat partners, loaded in the background from ChatHistoryManager, and lets
 * the user open a conversation or delete one. onInflated must run before onPrepare, because
 * loadHistory and the load task use the progress and empty views it looks up. Each onPrepare
 * starts a load unless one is already running, and its result replaces the shared interlocutors
 * list that the adapter displays. A tap opens MessagePage with the partner's token and name; a
 * long press asks for confirmation, removes the partner from the list at once and deletes its
 * messages in a second background task.
 */
package by.briretor.kingsquare.pages;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.dialogs.InfoDialog;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.network.chat.ChatHistoryManager;
import by.briretor.kingsquare.network.chat.Interlocutor;
import by.briretor.kingsquare.pages.adapter.ChatHistoryAdapter;
import by.briretor.kingsquare.view.PageContainer;

import java.util.ArrayList;
import java.util.List;

public class ChatHistoryPage extends BaseNetworkPage
{

	private static final int DIALOG_BASE = 50000;
	private static final int DIALOG_DELETE = 14042;

	private View progress;
	private View empty;
	
	private GetInterlocutorsTask getInterlocutorsTask;
	
	/**
	 * Backing list owned by this page and handed to the adapter, so changes here appear once the
	 * adapter is notified.
	 */
	private final List<Interlocutor> interlocutors = new ArrayList<Interlocutor>();
	
	private ChatHistoryAdapter adapter;
	/**
	 * Partner picked by a long press, kept until the delete dialog's yes or no button clears it.
	 */
	private Interlocutor selected;

	public ChatHistoryPage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onBackPressed()
	{
		animateBackTo(NetworkLobbyPage.class);
	}

	@Override
	public void onHidden()
	{
		super.onHidden();

		// Cancelling and clearing the field lets the next loadHistory start a new task; a
		// cancelled AsyncTask does not call onPostExecute.
		if (getInterlocutorsTask != null)
		{
			getInterlocutorsTask.cancel(true);
			getInterlocutorsTask = null;
		}
	}
	
	@Override
	public void onPrepare(Bundle data)
	{
		super.onPrepare(data);
		
		loadHistory();
	}
	
	public void loadHistory()
	{
		// At most one load runs at a time; a repeat call while loading only resets the views.
		if (getInterlocutorsTask == null)
		{
			getInterlocutorsTask = new GetInterlocutorsTask();
			getInterlocutorsTask.execute();
		}

		empty.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onInflated()
	{
		FontManager.applyFont(FontManager.Font.VESNA, this, 
				R.id.chatHistoryHeader,
				R.id.chatHistoryFooter, 
				R.id.chat_history_empty,
				R.id.chat_history_updating_text);

		TextView back = (TextView) findViewById(R.id.chatHistoryFooter);
		back.setTypeface(FontManager.getTypeface(getContext()));
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				animateTo(NetworkLobbyPage.class, PageContainer.Direction.LEFT);
			}
		});
		
		progress = findViewById(R.id.chat_history_progress);
		empty = findViewById(R.id.chat_history_empty);
		adapter = new ChatHistoryAdapter(context, interlocutors);

		ListView list = (ListView) findViewById(R.id.chat_history_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Interlocutor interlocutor = adapter.getItem(position);
				Bundle data = new Bundle();
				data.putString(MessagePage.TOKEN_EXTRA, interlocutor.getToken());
				data.putString(MessagePage.NAME_EXTRA, interlocutor.getUserName());
				animateTo(MessagePage.class, PageContainer.Direction.RIGHT, data);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions past the adapter's items are left unhandled by returning false.
				if (position >= adapter.getCount())
					return false;
				
				selected = adapter.getItem(position);
				showDialog(DIALOG_DELETE);
				
				return true;
			}
		});
	}

	@Override
	public Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_DELETE:
			InfoDialog dialog = new InfoDialog(context);
			dialog.setIconVisible(false);
			dialog.setTitle(R.string.messages_remove_title);
			dialog.setMessage(R.string.messages_remove_text);
			dialog.setPositiveButton(R.string.yes, new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					dismissDialog(DIALOG_DELETE);
					
					// The entry is removed and the view updated before the background deletion, so
					// the list does not wait for storage; the empty text appears once the last
					// partner is gone.
					if (selected != null)
					{
						interlocutors.remove(selected);
						adapter.notifyDataSetChanged();
						
						if (interlocutors.isEmpty())
							empty.setVisibility(View.VISIBLE);
						
						// selected is handed to the task before it is cleared, so the task keeps
						// its own reference.
						new DeleteHistoryTask().execute(selected);
						selected = null;
					}
				}
			});
			dialog.setNegativeButton(R.string.no, new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					dismissDialog(DIALOG_DELETE);
					selected = null;
				}
			});
			
			return dialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public int getDialogBase()
	{
		return DIALOG_BASE;
	}
	
	@Override
	public void onShow()
	{
		super.onShow();
		
		if (animator.getShowsCount(MessagePage.class) > 0)
		{
		}
	}
	
	private class GetInterlocutorsTask extends AsyncTask<Void, Void, List<Interlocutor>>
	{

		@Override
		protected List<Interlocutor> doInBackground(Void... params)
		{
			return ChatHistoryManager.getInstance(context).getInterlocutors();
		}
		
		@Override
		protected void onPostExecute(List<Interlocutor> result)
		{
			progress.setVisibility(View.GONE);
			
			// Cleared first so that a later loadHistory can start a new load.
			getInterlocutorsTask = null;
			
			interlocutors.clear();
			
			// result must be non-null, since isEmpty is called on it; an empty result shows the
			// empty text and leaves the list empty.
			if (result.isEmpty())
			{
				empty.setVisibility(View.VISIBLE);
			}
			else
			{
				interlocutors.addAll(result);
			}
			
			adapter.notifyDataSetInvalidated();
			adapter.notifyDataSetChanged();
		}
	}
	
	private class DeleteHistoryTask extends AsyncTask<Interlocutor, Void, Void>
	{
		@Override
		protected Void doInBackground(Interlocutor... params)
		{
			// Only the first argument is used; all stored messages for that partner's token are
			// removed.
			String token = params[0].getToken();
			
			ChatHistoryManager.getInstance(context).removeMessages(token);
			
			return null;
		}
	}
}

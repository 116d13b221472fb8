/*
 * Shows the blacklisted words for the current language in a list backed by a database cursor from
 * BlackListManager, and lets the user remove one word or clear them all. Tapping an item records
 * its position and text, then opens a confirmation dialog whose message is filled with that word;
 * confirming deletes by the row's _id. Each change to the blacklist is followed by destroying and
 * re-initializing the WordProcessor singleton and requerying the cursor, so both the list and word
 * processing see the new contents. A language change closes the cursor and builds a new adapter
 * for the new language.
 */
package by.briretor.kingsquare.pages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.processor.BlackListManager;
import by.briretor.kingsquare.processor.WordProcessor;
import by.briretor.kingsquare.settings.Settings;

public class BlacklistPage extends Page implements Settings.LanguageChangeListener, AdapterView.OnItemClickListener
{
	private ListView blacklist;
	private Cursor cursor;
	
	/**
	 * Row of the last clicked item, read by delete when removal is confirmed; it stays -1 until a
	 * click.
	 */
	private int position = -1;
	/**
	 * Text of that row, inserted into the removal dialog's message by onPrepareDialog.
	 */
	private String word;
	
	public BlacklistPage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onInflated()
	{
		blacklist = (ListView) findViewById(R.id.blacklist);

		// Needs blacklist assigned first, since setAdapter returns early while it is null.
		setAdapter();
		
		blacklist.setOnItemClickListener(this);
		
		Settings.getInstance(context).addLanguageChangeListener(this);
		
		TextView header = (TextView) findViewById(R.id.blacklistHeader);
		header.setTypeface(FontManager.getTypeface(context));
		
		TextView footer = (TextView) findViewById(R.id.blacklistFooter);
		footer.setTypeface(FontManager.getTypeface(context));
		footer.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				showDialog(CLEAR_BLACK_LIST_DIALOG);
			}
		});
	}
	
	@Override
	public Dialog onCreateDialog(int id)
	{
		if (CLEAR_BLACK_LIST_DIALOG == id)
		{
			return new AlertDialog.Builder(context)
			.setTitle(R.string.clear_black_list_title)
			.setMessage(R.string.clear_black_list_message)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Storage is cleared first, then the WordProcessor is rebuilt against the
					// emptied blacklist, then the requery makes the list show no rows.
					BlackListManager.getInstance(context).removeAll();
					WordProcessor.getInstance().destroyProcessor();
					WordProcessor.getInstance().init(context);
					requery();
					dismissDialog(CLEAR_BLACK_LIST_DIALOG);
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dismissDialog(CLEAR_BLACK_LIST_DIALOG);
				}
			})
			.create();
		}
		else if (DELETE_FROM_BLACK_LIST_DIALOG == id)
		{
			return new AlertDialog.Builder(context)
			.setTitle(R.string.remove_from_black_list_title)
			.setMessage(R.string.remove_from_black_list_message)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					delete(position);
					dismissDialog(DELETE_FROM_BLACK_LIST_DIALOG);
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dismissDialog(DELETE_FROM_BLACK_LIST_DIALOG);
				}
			})
			.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs before each display of the removal dialog, so the message names the word from the
		// latest click rather than one fixed when the dialog was built.
		if (DELETE_FROM_BLACK_LIST_DIALOG == id)
		{
			((AlertDialog)dialog)
			.setMessage(context.getString(R.string.remove_from_black_list_message, word));
		}
	}
	
	@Override
	public void onDestroy()
	{
		if (cursor != null)
			cursor.close();
	}
	
	/**
	 * Replaces the cursor field with a new query for the current language and binds it through a
	 * fresh CursorAdapter with auto-requery on. If the list view is not inflated yet, nothing
	 * changes; if the query returns null, the field becomes null and no adapter is set.
	 */
	private void setAdapter()
	{
		if (blacklist == null)
			return;
		
		Settings.Language language = Settings.getInstance(context).getLanguage();
		cursor = BlackListManager.getInstance(context).query(language);
		if (cursor == null)
			return;
		
		CursorAdapter adapter = new CursorAdapter(context, cursor, true)
		{
			
			@Override
			public void bindView(View view, Context context, Cursor cursor)
			{
				// The displayed word is read from the column named "date"; onItemClick reads the
				// same column for the dialog text.
				String word = cursor.getString(cursor.getColumnIndex("date"));
				((TextView)view).setText(word);
			}
			
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent)
			{
				TextView view = (TextView) View.inflate(context, R.layout.word_text_view, null);
				view.setTypeface(FontManager.getTypeface(FontManager.Font.SEGOE, context));
				return view;
			}
		};
		
		blacklist.setAdapter(adapter);
	}

	@Override
	public void onLanguageChanged(Settings.Language newLanguage)
	{
		// The old cursor is closed before setAdapter overwrites the field with the new language's
		// query.
		if (cursor != null)
			cursor.close();
		
		setAdapter();
	}
	
	@Override
	public void onShow()
	{
		super.onShow();
		requery();
	}
	
	private void requery()
	{
		// Skips a missing cursor or one already closed, for example by onDestroy.
		if (cursor != null && (!cursor.isClosed()))
			cursor.requery();
	}
	
	private void delete(int position)
	{
		if (cursor == null || cursor.isClosed())
			return;
		
		
		// Fails for an out-of-range position, including the initial -1, so nothing is removed.
		if (!cursor.moveToPosition(position))
			return;
		
		long wordId = cursor.getLong(cursor.getColumnIndex("_id"));
		BlackListManager.getInstance(context).remove(wordId);
		// Destroy then init, so the processor is rebuilt from the updated blacklist; the requery
		// after it refreshes the list.
		WordProcessor.getInstance().destroyProcessor();
		WordProcessor.getInstance().init(context);
		cursor.requery();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (cursor == null || cursor.isClosed())
			return;
		
		if (!cursor.moveToPosition(position))
			return;
		
		this.position = position;
		word = cursor.getString(cursor.getColumnIndex("date"));
		showDialog(DELETE_FROM_BLACK_LIST_DIALOG);
	}

}

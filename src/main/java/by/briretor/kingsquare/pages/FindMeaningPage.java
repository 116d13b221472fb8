/*
 * Base for pages that look up a word's meaning through the enabled meaning providers. onShow
 * refreshes the provider list; startSearch sends the word straight to the only provider or, with
 * several, stores it and shows a chooser dialog whose choice runs the search. Subclasses supply
 * the dialog id base that is added to WORD_SEARCH_CHOOSER.
 */
package by.briretor.kingsquare.pages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.meaning.MeaningProvider;
import by.briretor.kingsquare.meaning.MeaningSearcher;

import java.util.List;

public abstract class FindMeaningPage extends Page
{
	private List<MeaningProvider> providers;
	
	private final MeaningSearcher searcher = MeaningSearcher.getInstance();
	private String word;

	public FindMeaningPage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public void onShow()
	{
		super.onShow();
		// Refreshed on every show, so providers enabled or disabled elsewhere take effect; before
		// the first show it is null and no search runs.
		providers = searcher.getEnabledMeaningProviders(context);
	}
	
	/**
	 * @return true if at least one meaning provider is enabled
	 */
	protected boolean isSearchAvailable()
	{
		return !(providers == null || providers.isEmpty());
	}
	
	protected void startSearch(String word)
	{
		if (word == null || providers == null || providers.isEmpty())
			return;
			
		if (providers.size() == 1)
		{
			MeaningProvider provider = providers.get(0);
			provider.findMeaning(context, word);
		}
		else
		{
			// Kept for the chooser's click handler, which searches with it and then clears it.
			this.word = word;
			showDialog(getDialogBase() + WORD_SEARCH_CHOOSER);
		}
	}
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (WORD_SEARCH_CHOOSER == (id - getDialogBase()))
		{

		}
	}
	
	@Override
	public Dialog onCreateDialog(int id)
	{
		if (WORD_SEARCH_CHOOSER == (id - getDialogBase()))
		{
			// Labels follow the order of providers, so the clicked index selects the provider
			// directly; they are fixed when the dialog is created.
			String[] items = new String[providers.size()];
			for (int i = 0; i < providers.size(); i++)
			{
				items[i] = providers.get(i).getDescription();
			}
			
			return new AlertDialog.Builder(context)
			.setItems(items, new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (providers == null || which < 0 || which >= providers.size())
						return;
					
					MeaningProvider provider = providers.get(which);
					provider.findMeaning(context, word);
					
					word = null;
					
					// Removing the dialog after a choice or a cancel discards the labels built
					// from this provider list.
					removeDialog(getDialogBase() + WORD_SEARCH_CHOOSER);
				}
			})
			.setTitle(R.string.search_meaning_via)
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					removeDialog(getDialogBase() + WORD_SEARCH_CHOOSER);
				}
			})
			.create();
		}
		return super.onCreateDialog(id - getDialogBase());
	}
	
	protected abstract int getDialogBase();

}

/*
 * Lists the words in the user dictionary kept by WordProcessor and lets them be deleted. Tapping a
 * word stores it in the word field and opens a confirmation dialog to remove it. Tapping the
 * footer opens a confirmation dialog to clear the whole dictionary. Both confirmations change the
 * stored dictionary and the page's own copy, then notify the adapter, so the list updates without
 * reloading it.
 */
package by.briretor.kingsquare.pages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.processor.WordProcessor;

import java.util.ArrayList;
import java.util.List;

public class UserDictionaryPage extends Page implements View.OnClickListener {

    private ListView list;
    
    /**
     * The word last tapped. The remove dialog uses it in its message and in its yes handler.
     */
    private String word;
    /**
     * The page's own mutable copy of the dictionary that backs the adapter.
     */
    private List<String> words;
    private ArrayAdapter<String> adapter;

    public UserDictionaryPage(final Context context, final AttributeSet attrs) {
	super(context, attrs);
    }

    public void onInflated() {
	list = (ListView)findViewById(R.id.words);
	
	TextView header = (TextView)findViewById(R.id.userDictionaryHeader);
	header.setTypeface(FontManager.getTypeface(context));
	TextView footer = (TextView)findViewById(R.id.userDictionaryFooter);
	footer.setTypeface(FontManager.getTypeface(context));
	footer.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(final View v) {
		showDialog(CLEAR_DIALOG);
	    }
	});
    }

    /**
     * Only the remove dialog needs its message filled in, because its text names the tapped word.
     */
    @Override
    public void onPrepareDialog(final int id, final Dialog dialog) {
	if(REMOVE_WORD_DIALOG == id) {
	    ((AlertDialog)dialog).setMessage(context.getString(R.string.remove_word_message, word));
	}
    }

    @Override
    public Dialog onCreateDialog(final int id) {
	// The nested conditional builds the remove dialog, the clear dialog, or defers to the
	// superclass for any other id.
	return REMOVE_WORD_DIALOG == id ? new AlertDialog.Builder(context)
	    .setTitle(R.string.remove_word_title)
	    .setMessage(R.string.remove_word_message)
	    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    		@Override
	        public void onClick(final DialogInterface dialog, final int which) {
		    // The word is removed from the stored dictionary first, then from the local copy.
		    // remove(Object) drops only the first equal entry.
		    WordProcessor.getInstance().removeUserWord(context, word);
		    if(words != null)
			words.remove(word);
		    if(adapter != null)
			adapter.notifyDataSetChanged();
		    dismissDialog(REMOVE_WORD_DIALOG);
	        }
    	    })
    	    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
    		@Override
	        public void onClick(final DialogInterface dialog, final int which) {
		    dismissDialog(REMOVE_WORD_DIALOG);
	        }
    	    }).create() 
	    : CLEAR_DIALOG == id ? new AlertDialog.Builder(context)
	    .setTitle(R.string.clear_words_title)
	    .setMessage(R.string.clear_words_message)
	    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    		@Override
	        public void onClick(final DialogInterface dialog, final int which) {
		    // Clears the stored dictionary, then empties the local copy so the list shows no rows.
		    WordProcessor.getInstance().removeUserDictionary(context);
		    if(words != null)
			words.clear();
		    if(adapter != null)
			adapter.notifyDataSetChanged();
		    dismissDialog(CLEAR_DIALOG);
	        }
    	    })
    	    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
    		@Override
	        public void onClick(final DialogInterface dialog, final int which) {
		    dismissDialog(CLEAR_DIALOG);
	        }
    	    }).create() 
	    : super.onCreateDialog(id);
    }

    public void onPrepare(final Bundle data) {
	super.onPrepare(data);
	final List<String> words = WordProcessor.getInstance().getUserDictionary(context);
	// For a null or empty dictionary the list is emptied, so no words of another language stay
	// shown. The dialog handlers check words and adapter for null for this case.
	if(words != null && !words.isEmpty()) {
	    // Copying into a new ArrayList gives a list the dialogs can change on their own, separate
	    // from the one WordProcessor returned.
	    this.words = new ArrayList<String>(words);
	    adapter = new WordsAdapter(context, this.words);
	    list.setAdapter(adapter);
	} else {
	    list.setAdapter(null);
	}
    }

    @Override
    public void onClick(final View v) {
	// The cast relies on the adapter setting this listener only on TextView rows.
	word = ((TextView)v).getText().toString();
	showDialog(REMOVE_WORD_DIALOG);
    }

    private class WordsAdapter extends ArrayAdapter<String> {
	public WordsAdapter(final Context context, final List<String> words) {
	    super(context, R.layout.user_word_text_view, words);
	}

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
	    View view;
	    // A recycled row is reused. Otherwise the superclass inflates user_word_text_view. The
	    // typeface, text and listener are set again in both cases, because a recycled row may
	    // still show another item.
	    if(convertView == null)
		view = super.getView(position, convertView, parent);
	    else
		view = convertView;

	    TextView tv = (TextView) view;
	    tv.setTypeface(FontManager.getTypeface(FontManager.Font.SEGOE, context));
	    tv.setText(getItem(position));
	    tv.setOnClickListener(UserDictionaryPage.this);
            return view;
        }
    }
}

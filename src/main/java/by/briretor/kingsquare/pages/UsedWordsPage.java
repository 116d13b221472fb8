/*
 * Shows the words used in a game in two columns: the left one holds the user's words, and the
 * right one holds the start word followed by the other side's words, with the player names above
 * them. Each word is a TextView whose click records it in the word field and opens a dialog. That
 * dialog shows the word with its points and a button to look up its meaning. onInflated must run
 * before onPrepare, because onPrepare writes into name1 and name2, which onInflated looks up.
 */
package by.briretor.kingsquare.pages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.util.PluralFormatter;

import java.util.List;

public class UsedWordsPage extends FindMeaningPage implements View.OnClickListener {

	/**
	 * Bundle keys read by onPrepare. Each one is optional, and a missing key just leaves its
	 * column or name alone.
	 */
	public static final String USER_1_NAME = "user_1_name";
	public static final String USER_2_NAME = "user_2_name";
	public static final String AI_WORDS = "ai_words";
	public static final String USER_WORDS = "user_words";
	public static final String START_WORD = "start_word";

	private LinearLayout leftColumn;
	private LinearLayout rightColumn;
	protected TextView name1;
	protected TextView name2;

	/**
	 * The word last tapped. The dialog's message and its find-meaning button both read it.
	 */
	private String word;

	public UsedWordsPage(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void onInflated() {
		leftColumn = getLeftColumn();
		rightColumn = getRightColumn();

		TextView header = (TextView)findViewById(R.id.usedWordsHeader);
		header.setTypeface(FontManager.getTypeface(context));
		TextView back = (TextView)findViewById(R.id.used_words_back);
		back.setTypeface(FontManager.getTypeface(context));
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onBackPressed();
			}
		});

		name1 = (TextView)findViewById(R.id.first_player_name);
		name1.setTypeface(FontManager.getTypeface(context));
		name2 = (TextView)findViewById(R.id.second_player_name);
		name2.setTypeface(FontManager.getTypeface(context));
	}

	/**
	 * Finds the column view on the first call and returns the cached view afterwards.
	 */
	private LinearLayout getRightColumn() {
		if(rightColumn == null)
			rightColumn = (LinearLayout)findViewById(R.id.rightColumn);
		return rightColumn;
	}

	private LinearLayout getLeftColumn() {
		if(leftColumn == null)
			leftColumn = (LinearLayout)findViewById(R.id.leftColumn);
		return leftColumn;
	}

	/**
	 * Both columns are emptied on every call, so preparing the page again does not add duplicate
	 * words. The start word is added before the other side's words, so it always comes first in
	 * the right column.
	 */
	public void onPrepare(final Bundle data) {
		super.onPrepare(data);
		LinearLayout leftColumn = getLeftColumn();
		leftColumn.removeAllViews();
		LinearLayout rightColumn = getRightColumn();
		rightColumn.removeAllViews();

		// With null data the columns stay empty and the names keep whatever text they had before.
		if(data != null) {

			if(data.containsKey(START_WORD)) {
				String startWord = data.getString(START_WORD);
				populateColumn(rightColumn, startWord);
			}

			if(data.containsKey(USER_WORDS)) {
				List<String> userWords = data.getStringArrayList(USER_WORDS);
				populateColumn(leftColumn, userWords);
			}

			if(data.containsKey(AI_WORDS)) {
				List<String> aiWords = data.getStringArrayList(AI_WORDS);
				populateColumn(rightColumn, aiWords);
			}

			if(data.containsKey(USER_1_NAME)) {
				name1.setText(data.getString(USER_1_NAME));
			}

			if(data.containsKey(USER_2_NAME)) {
				name2.setText(data.getString(USER_2_NAME));
			}

		}
	}

	@Override
	public Dialog onCreateDialog(final int id) {
		Dialog dialog;
		// The message starts empty and is filled in onPrepareDialog each time the dialog is shown.
		// OK just dismisses it.
		if(SHOW_USED_WORD_DIALOG == id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
.setPositiveButton("OK", 
new DialogInterface.OnClickListener() {
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dismissDialog(SHOW_USED_WORD_DIALOG);
	}
})
					.setMessage("")
					.setTitle(R.string.used_word_dialog_title)
					.setNegativeButton(R.string.dialog_word_find_meaning, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Searches for the tapped word, then closes the dialog.
							startSearch(word);
							dismissDialog(SHOW_USED_WORD_DIALOG);
						}
					});
			dialog = builder.create();

		} else
			dialog = super.onCreateDialog(id);
		return dialog;
	}

	@Override
	public void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(SHOW_USED_WORD_DIALOG == id) {

			final int score;
			// Points equal the word length, so "tree" gives 4, and a null word gives 0.
			// PluralFormatter picks the matching plural form from records_score.
			if(word != null)
				score = word.length();
			else
				score = 0;

			final String points = PluralFormatter.format(context, R.array.records_score, score);
			((AlertDialog)dialog).setMessage(word + " (" + points + ")");

			// The find-meaning button is removed from the layout with GONE when search is
			// unavailable, and shown again otherwise.
			Button btn = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
			btn.setVisibility(isSearchAvailable() ? View.VISIBLE : View.GONE);
		}
	}

	private void populateColumn(final LinearLayout column, final String word) {
		View view = getView(word);
		column.addView(view);
	}

	/**
	 * A null or empty list adds nothing.
	 */
	private void populateColumn(final LinearLayout column, final List<String> words) {
		if(words != null && !words.isEmpty()) {
			for (String word : words) {
				populateColumn(column, word);
			}
		}
	}

	private View getView(final String word) {
		// Each word gets its own inflated view with no parent, and the page is its click listener.
		TextView view = (TextView) View.inflate(context, R.layout.word_text_view, null);
		view.setTypeface(FontManager.getTypeface(FontManager.Font.SEGOE, context));
		view.setText(word);
		view.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(final View v) {
		// The instanceof check ignores clicks from views that are not TextViews.
		if(v instanceof TextView) {
			word = ((TextView)v).getText().toString();
			showDialog(SHOW_USED_WORD_DIALOG);
		}
	}

	@Override
	protected int getDialogBase() {
		return 400;
	}

}

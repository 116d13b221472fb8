/*
 * Main menu page that starts, resumes or hosts games and offers the rating and premium prompts.
 * onInflated wires each button either to a page transition or to a dialog id, and onCreateDialog
 * builds the dialog for that id. onPrepare enables "continue" only when the saved game's language
 * matches the loaded dictionary. A continue click with the wrong language triggers a dictionary
 * reload, and onDictionaryReloaded then resumes the game. Leaving the page goes through finish(),
 * which uses the page's creation time and counters kept in Settings to decide whether to show the
 * vote dialog before closing.
 */
package by.briretor.kingsquare.pages;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import by.briretor.kingsquare.GameManager;
import by.briretor.kingsquare.Log;
import by.briretor.kingsquare.R;
import by.briretor.kingsquare.dialogs.InfoDialog;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.settings.Settings;
import by.briretor.kingsquare.util.PackageUtils;
import by.briretor.kingsquare.view.PageContainer;

import java.net.URISyntaxException;
import java.util.Random;

public class MenuPage extends ReloadDictionaryPage {
	
	private static final String TAG = MenuPage.class.getSimpleName();

	/**
	 * Number of counted exits that must be recorded before the vote dialog can be offered at all.
	 */
	private static final int EXITS_THRESHOLD = 2;
	
	/**
	 * 1 * 60 * 1000 = 60000 ms, measured from the time this page was constructed.
	 */
	private static final int PLAYED_TIME_THRESHOLD = 1 * 60 * 1000;
	
	private static final String URL = "https://play.google.com/store/apps/details?id=by.briretor.kingsquare";
	
	private static final String PREMIUM_URL = "https://play.google.com/store/apps/details?id=by.briretor.kingsquare.full";
	
	private final GameManager gameManager;
	
	/**
	 * Creation time on the elapsedRealtime clock, which is unaffected by wall-clock changes;
	 * finish() compares against it.
	 */
	private final long start;
	
	private TextView continueGame;
	
	public MenuPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.gameManager = GameManager.getInstance();
		this.start = SystemClock.elapsedRealtime();
	}
	
	@Override
	public void onInflated() {
		continueGame = (TextView) findViewById(R.id.menu_continue);
		continueGame.setTypeface(FontManager.getTypeface(getContext()));
		continueGame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the wrong dictionary is loaded, the reload runs first and
				// onDictionaryReloaded finishes the resume, so continueGame is reached on both
				// branches.
				if (isCorrectLanguageLoaded()) {
					continueGame();
				} else {
					reloadDictionary();
				}
			}
		});
		final TextView newGame = (TextView) findViewById(R.id.menu_start);
		newGame.setTypeface(FontManager.getTypeface(getContext()));
		newGame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startNewGame();
			}
		});
		
		final TextView network = (TextView) findViewById(R.id.menu_network);
		network.setTypeface(FontManager.getTypeface(getContext()));
		network.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The network game is refused while the helper apps reported by PackageUtils are
				// installed; the user only gets a toast.
				if (PackageUtils.isHelpersInstalled(context)) {
					Toast.makeText(context.getApplicationContext(), R.string.network_game_remove_helper_windapps, Toast.LENGTH_LONG).show();
				} else {
					animateTo(NetworkLoginPage.class, PageContainer.Direction.RIGHT);
				}
			}
		});
		
		ImageButton helpBtn = (ImageButton) findViewById(R.id.help_btn);
		helpBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(HELP_DIALOG);
			}
		});
		ImageButton infoBtn = (ImageButton) findViewById(R.id.info_btn);
		infoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(ABOUT_DIALOG);
			}
		});
		ImageButton recordsBtn = (ImageButton) findViewById(R.id.records_btn);
		recordsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				animateTo(RecordsPage.class, PageContainer.Direction.RIGHT);
			}
		});
		ImageButton settingsBtn = (ImageButton) findViewById(R.id.settings_btn);
		settingsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				animateTo(SettingsPage.class, PageContainer.Direction.RIGHT);
			}
		});
		// With the full version unlocked, this button becomes a rate button that opens dialog 66;
		// otherwise it starts the purchase flow. The check is repeated on each click, so unlocking
		// takes effect without re-inflating.
		ImageButton donateButton = (ImageButton) findViewById(R.id.donate_btn);
		if (Settings.getInstance(getContext().getApplicationContext()).isFullVersionUnlocked()) {
			donateButton.setImageResource(R.drawable.icon_rate);
		}
		donateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Settings settings = Settings.getInstance(MenuPage.this.getContext().getApplicationContext());
				if (settings.isFullVersionUnlocked()) {
					MenuPage.this.showDialog(66);
				} else {
					getActivity().startPurchase();
				}				
			}
		});
	}
	
	private void startNewGame() {
		animateTo(StartGamePage.class, PageContainer.Direction.RIGHT);
	}
	
	/**
	 * Relies on a saved game existing; the continue button is enabled only after onPrepare has
	 * loaded a non-null game. The CONTINUE_GAME flag tells the game page to resume instead of
	 * starting fresh.
	 */
	private void continueGame() {
		final GameManager.SavedGame savedGame = gameManager.loadGame(context);
		final Bundle data = new Bundle();
		data.putBoolean(GamePage.CONTINUE_GAME, true);
		if (savedGame.isSinglePlayerGame()) {
			animateTo(SinglePlayerGamePage.class, PageContainer.Direction.RIGHT, data);
		} else {
			animateTo(TwoPlayersGamePage.class, PageContainer.Direction.RIGHT, data);
		}
	}

	@Override
	public void onPrepare(Bundle data) {
		super.onPrepare(data);
		// The button stays disabled unless a saved game is available, loads as non-null, and
		// matches the loaded dictionary's language.
		boolean enabled = false;
		if (gameManager.isSavedGameAvailable(context)) {
			final GameManager.SavedGame game = gameManager.loadGame(context);
			if (game != null && isCorrectLanguageLoaded(game.getLanguage())) {
				enabled = true;
			}
		}
		continueGame.setEnabled(enabled);
	}
	
	@Override
	public void onBackPressed() {
		// Routes back presses through this class's finish(), so leaving the menu may show the vote
		// dialog.
		finish();
	}
	
	@Override
	protected void onDictionaryReloaded() {
		continueGame();
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case HELP_DIALOG:
			final Typeface segoe = FontManager.getTypeface(FontManager.Font.SEGOE, context);
			final Typeface vesna = FontManager.getTypeface(FontManager.Font.VESNA, context);

			result = new Dialog(context, R.style.InfoDialog);
			
			View rulesView = View.inflate(context, R.layout.rules_dialog, null);
			result.setContentView(rulesView);
			result.setCancelable(true);
			result.setCanceledOnTouchOutside(true);
			TextView rulesHeader = (TextView) result.findViewById(R.id.rules_header);
			rulesHeader.setTypeface(vesna);
			TextView rulesFooter = (TextView) result.findViewById(R.id.rules_footer);
			rulesFooter.setTypeface(vesna);
			rulesFooter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(HELP_DIALOG);
				}
			});
			
			TextView rulesText = (TextView) result.findViewById(R.id.rules_text);
			rulesText.setTypeface(segoe);
			break;
		case ABOUT_DIALOG:
			result = new Dialog(context, R.style.InfoDialog);
			
			View infoView = View.inflate(context, R.layout.info_dialog, null);
			result.setContentView(infoView);
			result.setCancelable(true);
			result.setCanceledOnTouchOutside(true);
			
			TextView ok = (TextView) result.findViewById(R.id.ok_button);
			ok.setTypeface(FontManager.getTypeface(context));
			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(ABOUT_DIALOG);
				}
			});
			
			TextView text = (TextView) result.findViewById(R.id.info_text);
			text.setText(context.getString(R.string.info_message, getVersion()));
			text.setTypeface(FontManager.getTypeface(context));
			
			TextView infoText2 = (TextView) result.findViewById(R.id.info_text_2);
			infoText2.setTypeface(FontManager.getTypeface(context));
			infoText2.setMovementMethod(LinkMovementMethod.getInstance());
			infoText2.setText(Html.fromHtml(context.getString(R.string.info_message_2)));
			
			TextView infoText3 = (TextView) result.findViewById(R.id.info_text_3);
			infoText3.setTypeface(FontManager.getTypeface(context));
			
			TextView infoText4 = (TextView) result.findViewById(R.id.info_policy);
			infoText4.setTypeface(FontManager.getTypeface(context));
			infoText4.setMovementMethod(LinkMovementMethod.getInstance());
			infoText4.setText(Html.fromHtml(context.getString(R.string.info_message_4)));
			break;
		// This dialog is shown by finish() while the page is closing. Both buttons end by calling
		// the base finish directly, which skips the vote check so the dialog cannot reappear.
		case VOTE_DIALOG:
			InfoDialog dialog = new InfoDialog(context);
			dialog.setIconVisible(false);
			dialog.setTitle(R.string.vote_title);
			dialog.setMessage(R.string.vote_message);
			dialog.setCancelable(false);
			
			dialog.setNegativeButton(R.string.no, new OnClickListener() {
				@Override
				public void onClick(View v) {
					Settings settings = Settings.getInstance(context);
					// Declining raises the offered count. Each decline lowers the odds in
					// finish(), and more than five declines stop the offer.
					settings.incrementVoteOfferedCount();
					
					dismissDialog(VOTE_DIALOG);
					
					MenuPage.super.finish();
				}
			});
			
			dialog.setPositiveButton(R.string.yes, new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Settings settings = Settings.getInstance(context);
						settings.setVoteOfferAccepted();
						Intent goGoogle = Intent.parseUri(URL, 0);					
						context.startActivity(goGoogle);
						// A failure while dismissing is swallowed so the page still closes after
						// the store intent has been sent.
						try {
							dismissDialog(VOTE_DIALOG);				
						} catch (Exception e) {	}
						MenuPage.super.finish();
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}
			});
			result = dialog;
			break;
		// Rate dialog opened from the menu button when the full version is unlocked. Unlike the
		// vote dialog, neither button closes the page. Its message is chosen in onPrepareDialog.
		case 66:
			InfoDialog voteDialog = new InfoDialog(context);
			voteDialog.setIconVisible(false);
			voteDialog.setTitle(R.string.vote_title);
			voteDialog.setMessage(R.string.vote_message);
			voteDialog.setNegativeButton(R.string.no, new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(66);
				}
			});
			voteDialog.setPositiveButton(R.string.yes, new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Settings settings = Settings.getInstance(context);
						settings.setVoteOfferAccepted();
						Intent goGoogle = Intent.parseUri(URL, 0);					
						context.startActivity(goGoogle);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					// Dismissed whether or not the URL parsed, so the dialog never stays open
					// after a yes.
					dismissDialog(66);
				}
			});
			result = voteDialog;
			break;
		// Premium offer dialog. Both buttons close the page through the base finish. The positive
		// button also sets the vote-accepted flag, which stops future vote offers in finish().
		case 20000:
			InfoDialog vDialog = new InfoDialog(context);
			vDialog.setIconVisible(false);
			vDialog.setTitle(R.string.premium_title);
			vDialog.setMessage(Html.fromHtml(getResources().getString(R.string.premium_message)));
			vDialog.setCancelable(false);
			
			vDialog.setNegativeButton(R.string.no, new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						dismissDialog(20000);
					} catch (Exception e) {	}
					MenuPage.super.finish();
				}
			});
			
			vDialog.setPositiveButton(R.string.yes, new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Settings settings = Settings.getInstance(context);
						settings.setVoteOfferAccepted();
						Intent goGoogle = Intent.parseUri(PREMIUM_URL, 0);					
						context.startActivity(goGoogle);
						try {
							dismissDialog(20000);				
						} catch (Exception e) {	}
						MenuPage.super.finish();
					} catch (URISyntaxException e) {
					}
				}
			});
			result = vDialog;
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}
	
	/**
	 * Returns the installed versionName, or an empty string if the package lookup fails.
	 */
	private String getVersion() {
		final PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi == null ? "" : pi.versionName;
	}
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Picks the message from the current accepted flag, so a user who has already rated sees
		// the change-vote text instead of the first request.
		if (66 == id) {
			final InfoDialog alertDialog = (InfoDialog) dialog;
			final Settings settings = Settings.getInstance(context);
			final String message;
			if (settings.isVoteOfferAccepted()) {
				message = context.getString(R.string.vote_change_message);
			} else {
				message = context.getString(R.string.vote_message);
			}
			alertDialog.setMessage(message);
		}
	}
	
	// After enough play time and exits, occasionally asks for a rating instead of closing right away
	protected void finish() {
		boolean handled = false;
		// No prompt until at least 60 s have passed since this page was created; before that the
		// page just closes.
		if (SystemClock.elapsedRealtime() - start >= PLAYED_TIME_THRESHOLD) {
			final Settings settings = Settings.getInstance(context);
			final int exitsCount = settings.getExitsCount();
			
			// The first two qualifying exits are only counted. From the third on, the counter is
			// no longer incremented and every qualifying exit gets a chance at the prompt.
			if (exitsCount < EXITS_THRESHOLD) {
				settings.incrementExitsCount();
			} else {
				final int voteCount = settings.getVoteOfferedCount();
				// Offers stop after acceptance or once the vote dialog has been declined more than
				// five times.
				if (!settings.isVoteOfferAccepted() && voteCount <= 5) {
					// The chance is 1 in (voteCount*5+3): with no declines code = 3, a 1-in-3
					// chance; after five declines code = 28, a 1-in-28 chance. code is always at
					// least 3, so nextInt never receives zero.
					int code = (voteCount * 5) + 3;
					int num = new Random().nextInt(code);
					Log.d(TAG, "num: " + num);
					if (num == 0) {
						showDialog(VOTE_DIALOG);
						handled = true;
					}
				}
			}
		}
		// When the dialog is shown, closing is left to its buttons.
		if (!handled) {
			super.finish();
		}
	}
	
	@Override
	public void onShow() {
		super.onShow();
		// Requests an interstitial ad when the animator has shown any of the game pages at least
		// once.
		if (animator.getShowsCount(SinglePlayerGamePage.class) > 0
				|| animator.getShowsCount(TwoPlayersGamePage.class) > 0
				|| animator.getShowsCount(NetworkGamePage.class) > 0) {
			getActivity().requestInterstitialAd();
		}
	}
}

/*
 * Wraps one private SharedPreferences file behind typed getters and setters for game, player,
 * network and usage options, reached through a shared instance. Writes go through setEnabled,
 * setString and setInteger, which each open an editor and commit. Reads fall back to per-key
 * defaults when a key is absent. Some getters also check stored values and map out-of-range field
 * sizes, out-of-range timeout indexes and unknown AI levels to defaults. setLanguage saves the new
 * language and then notifies the listeners it holds in a copy-on-write list.
 */
package by.briretor.kingsquare.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import by.briretor.kingsquare.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Settings
{
	private final static String PREFS_NAME = "settings";
	
	private static final String TIMEOUT_PREF = "timeout";
	
	private static final String AI_LEVEL_PREF = "ai_level";
	
	private static final String SOUND_PREF = "sound";

	private static final String ANIMATION_PREF = "animation";
	
	private static final String INVERSE_PREF = "inverse";
	
	private static final String HELP_SHOWED_PREF = "help_showed";

	private static final String FIELD_SIZE_PREF = "size";
	
	private static final String LANGUAGE_PREF = "language";

	private static final String REFERRER = "install_refferer";
	
	private static final String KEEP_SCREEN_ON_PREF = "keep_screen_on";
	
	private static final String PLAYER_1_NAME_PREF = "player_1_name";
	
	private static final String PLAYER_2_NAME_PREF = "player_2_name";
	
	/**
	 * Format pattern whose %s is filled with the key given to the nickname methods, so each key
	 * keeps its own nickname.
	 */
	private static final String NETWORK_NICKNAME_PREF = "network_nickname_%s";
	
	private static final String VIBRATION_PREF = "vibration";
	
	private static final String NOTIFICATION_PREF = "notification";
	
	private static final String MY_ELO = "network_my_elo";
	
	private static final String MY_WINS = "network_my_wins";

	private static final String MY_LOSES = "network_my_loses";
	
	private static final String MY_SCORE = "network_my_score";
	
	private static final String I_VENGO_TIMEOUT = "i_vengo_timeout";
	
	private static final String FULL_VERSION_UNLOCKED = "full_version_unlocked";

	private static final String RU_LANG = "ru";
	
	private static final String RUS_LANG = "rus";
	
	private static final String VOTE_OFFERED_COUNT = "vote_offered_count";
	
	private static final String VOTE_OFFER_ACCEPTED = "vote_offer_accepted";
	
	private static final String EXITS_COUNT = "exits_count";
	
	private static final String NEW_VERSION_OFFER = "new_version_offer";
	
	/**
	 * Returned by getZalvoTixTimeout when nothing is stored.
	 */
	private static final int I_VENGO_TIMEOUT_DEFAULT = 300000;
	
	private static Settings instance;
	
	private SharedPreferences prefs;
	
	private final Context ctx;

	/**
	 * Copy-on-write means setLanguage iterates over a snapshot, so listeners can be added or
	 * cleared during a notification.
	 */
	private final List<LanguageChangeListener> listeners = new CopyOnWriteArrayList<LanguageChangeListener>();

	/**
	 * The stored timeout preference is an index into this table. Index 0 holds -1, the same as
	 * NO_TIMEOUT, and an unset index reads as 0.
	 */
	private final static int[] TIMEOUTS = {-1, 15, 30, 45, 60, 90, 120, 180, 240, 300};
	
	public static enum AILevel
	{
		/**
		 * Each level carries a number returned by getMaxLength; the level itself is stored by its
		 * enum name.
		 */
		EASY(3), NORMAL(5), HARD(100);
		
		private int maxLength;
		
		private AILevel(int maxLength)
		{
			this.maxLength = maxLength;
		}
		
		public int getMaxLength()
		{
			return maxLength;
		}
	}
	
	public static enum Language
	{
		RUSSIAN, ENGLISH;
	}
	
	public static interface LanguageChangeListener
	{
		
		public void onLanguageChanged(Language language);
		
	}
	
	public static final int FIELD_SIZE_MINIMUM = 4;
	
	public static final int FIELD_SIZE_DEFAULT = 5;
	
	public static final int FIELD_SIZE_MAXIMUM = 8;
	
	/**
	 * Equal to TIMEOUTS[0], which getTimeout returns for index 0 or any out-of-range index.
	 */
	public static final int NO_TIMEOUT = -1;
	
	private Settings(Context ctx)
	{
		prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		this.ctx = ctx.getApplicationContext();
	}
	
	public static Settings getInstance(Context context)
	{
		if (instance == null)
		{
			// Created on the first call; later calls return the same object whatever context they
			// pass.
			instance = new Settings(context.getApplicationContext());
		}
		
		return instance;
	}
	
	public void clearOnLanguageChangeListeners()
	{
		listeners.clear();
	}
	
	public void setInverseEnabled(boolean what)
	{
		setEnabled(INVERSE_PREF, what);
	}
	
	public boolean isInverseEnabled()
	{
		return isEnabled(INVERSE_PREF, false);
	}

	public void setSoundEnabled(boolean what)
	{
		setEnabled(SOUND_PREF, what);
	}
	
	public boolean isSoundEnabled()
	{
		return isEnabled(SOUND_PREF, true);
	}

	public void setAnimationEnabled(boolean what)
	{
		setEnabled(ANIMATION_PREF, what);
	}
	
	public boolean isAnimationEnabled()
	{
		return isEnabled(ANIMATION_PREF, true);
	}
	
	public boolean isKeepScreenOn()
	{
		return isEnabled(KEEP_SCREEN_ON_PREF, true);
	}

	public void setKeepScreenOn(boolean what)
	{
		setEnabled(KEEP_SCREEN_ON_PREF, what);
	}

	public void incrementVoteOfferedCount()
	{
		// A missing counter reads as 0, so the first increment stores 1.
		int count = getInteger(VOTE_OFFERED_COUNT);
		setInteger(VOTE_OFFERED_COUNT, ++count);
	}

	public void incrementExitsCount()
	{
		int count = getInteger(EXITS_COUNT);
		setInteger(EXITS_COUNT, ++count);
	}
	
	public int getVoteOfferedCount()
	{
		return getInteger(VOTE_OFFERED_COUNT);
	}

	public int getExitsCount()
	{
		return getInteger(EXITS_COUNT);
	}
	
	public boolean isVoteOfferAccepted()
	{
		return isEnabled(VOTE_OFFER_ACCEPTED, false);
	}
	
	public void setVoteOfferAccepted()
	{
		setEnabled(VOTE_OFFER_ACCEPTED, true);
	}

	/**
	 * Public so callers can read any boolean key in this file; defValue is returned only when the
	 * key is absent.
	 */
	public boolean isEnabled(String pref, boolean defValue)
	{
		return prefs.getBoolean(pref, defValue);
	}

	public void setEnabled(String pref, boolean what)
	{
		Editor editor = prefs.edit();
		editor.putBoolean(pref, what);
		// commit persists synchronously on the calling thread before returning.
		editor.commit();
	}
	
	public void setString(String pref, String what)
	{
		Editor editor = prefs.edit();
		editor.putString(pref, what);
		editor.commit();
	}
	
	public void setInteger(String pref, int what)
	{
		Editor editor = prefs.edit();
		editor.putInt(pref, what);
		editor.commit();
	}
	
	public int getInteger(String pref)
	{
		// Absent keys read as 0.
		return prefs.getInt(pref, 0);
	}

	public int getInteger(String pref, int def)
	{
		return prefs.getInt(pref, def);
	}
	
	public String getString(String pref)
	{
		return prefs.getString(pref, null);
	}
	
	public void setLanguage(Language language)
	{
		// A null language is ignored: nothing is stored and no listener is called.
		if (language != null)
		{
			// Stored by enum name so getLanguage can map it back with valueOf; listeners run
			// afterwards on the calling thread.
			setString(LANGUAGE_PREF, language.toString());
			for (LanguageChangeListener listener : listeners)
			{
				listener.onLanguageChanged(language);
			}
		}
	}
	
	public Language getLanguage()
	{
		String language = getString(LANGUAGE_PREF);
		// A null or empty stored value gives the default, RUSSIAN.
		if (TextUtils.isEmpty(language))
		{
			return Language.RUSSIAN;
		}
		else
		{
			return Language.valueOf(language);
		}
	}
	
	public int getFieldSize()
	{
		int size = getInteger(FIELD_SIZE_PREF);
		// An unset size reads as 0, which is below the minimum, so it becomes 5. A stored 9 also
		// becomes 5, while 4 through 8 pass unchanged.
		if (size < FIELD_SIZE_MINIMUM || size > FIELD_SIZE_MAXIMUM)
		{
			size = FIELD_SIZE_DEFAULT;
		}
		return size;
	}
	
	public void setFieldSize(int size)
	{
		// Stored unchecked; the range is enforced only by getFieldSize.
		setInteger(FIELD_SIZE_PREF, size);
	}
	
	public void addLanguageChangeListener(LanguageChangeListener listener)
	{
		listeners.add(listener);
	}
	
	public void setAILevel(AILevel level)
	{
		// level must be non-null, since its name is taken with toString.
		String pref = level.toString();
		setString(AI_LEVEL_PREF, pref);
	}
	
	public int getTimeoutIndex()
	{
		// Returns the raw stored index, which may lie outside TIMEOUTS; only getTimeout checks
		// bounds.
		return getInteger(TIMEOUT_PREF);
	}
	
	public void setTimeoutIndex(int index)
	{
		setInteger(TIMEOUT_PREF, index);
	}
	
	public int getTimeout()
	{
		int index = getInteger(TIMEOUT_PREF);
		// For example, index 3 gives 45, while a negative index or any index of 10 or more gives
		// -1.
		return (index >= 0 && index < TIMEOUTS.length) ? TIMEOUTS[index] : TIMEOUTS[0];
	}
	
	public AILevel getAILevel()
	{
		String pref = getString(AI_LEVEL_PREF);
		AILevel level;
		if (pref == null)
		{
			level = AILevel.NORMAL;
		}
		else
		{			
			try
			{
				// valueOf throws for a name that is not an AILevel constant; that case and the
				// unset case both give NORMAL.
				level = AILevel.valueOf(pref);
			}
			catch (Exception e)
			{
				level = AILevel.NORMAL;
			}
		}
		return level;
	}
	
	public boolean isHelpShowed()
	{
		return isEnabled(HELP_SHOWED_PREF, false);
	}
	
	public void setHelpShowed(boolean isShowed)
	{
		setEnabled(HELP_SHOWED_PREF, isShowed);
	}
	
	public void clear()
	{
		Editor editor = prefs.edit();
		// Removes every key in this file, including counters, names, network stats and the unlock
		// flag, so every getter returns its default afterwards. Registered listeners are not
		// affected.
		editor.clear();
		editor.commit();
	}
	
	public void setInstallReferrer(String referrer)
	{
		setString(REFERRER, referrer);
	}
	
	public String getInstallReferrer()
	{
		return getString(REFERRER);
	}
	
	public void setPlayer1Name(String name)
	{
		// Null or empty names keep the previous value. Other names are stored trimmed, so a name
		// of only spaces is stored as an empty string.
		if (!TextUtils.isEmpty(name))
		{
			setString(PLAYER_1_NAME_PREF, name.trim());
		}
	}

	public void setPlayer2Name(String name)
	{
		if (!TextUtils.isEmpty(name))
		{
			setString(PLAYER_2_NAME_PREF, name.trim());
		}
	}

	public String getPlayer1Name()
	{
		String name = getString(PLAYER_1_NAME_PREF);
		// Only a missing key falls back to the string resource; a stored empty string is returned
		// as is.
		if (name == null)
		{
			name = ctx.getString(R.string.default_player_1_name);
		}
		return name;
	}

	public String getPlayer2Name()
	{
		String name = getString(PLAYER_2_NAME_PREF);
		if (name == null)
		{
			name = ctx.getString(R.string.default_player_2_name);
		}
		return name;
	}
	
	public String getNetworkNickname(String forkey)
	{
		// Returns null when no nickname was saved for this key.
		return getString(String.format(NETWORK_NICKNAME_PREF, forkey));
	}
	
	public void setNetworkNickname(String name, String forkey)
	{
		// Null or empty names are skipped, and unlike player names the value is stored untrimmed.
		if (!TextUtils.isEmpty(name))
		{
			setString(String.format(NETWORK_NICKNAME_PREF, forkey), name);
		}
	}

	public String getDeviceName()
	{
		return ctx.getString(R.string.default_device_name);
	}

	public boolean isVibrationEnabled()
	{
		return isEnabled(VIBRATION_PREF, true);
	}

	public void setVibrationEnabled(boolean enabled)
	{
		setEnabled(VIBRATION_PREF, enabled);
	}

	public boolean isNotificationEnabled()
	{
		return isEnabled(NOTIFICATION_PREF, true);
	}

	public void setNotificationEnabled(boolean enabled)
	{
		setEnabled(NOTIFICATION_PREF, enabled);
	}

	public int getMyElo()
	{
		// Defaults to 1000 when no rating has been stored.
		return getInteger(MY_ELO, 1000);
	}

	public int getMyWins()
	{
		return getInteger(MY_WINS, 0);
	}

	public int getMyLoses()
	{
		return getInteger(MY_LOSES, 0);
	}
	
	public int getMyScore()
	{
		// Defaults to 0; the overload lets callers tell an unset score apart by passing their own
		// default.
		return getMyScore(0);
	}
	
	public int getMyScore(int def)
	{
		return getInteger(MY_SCORE, def);
	}

	public void setMyElo(int elo)
	{
		setInteger(MY_ELO, elo);
	}
	
	public void setMyWins(int wins)
	{
		setInteger(MY_WINS, wins);
	}

	public void setMyLoses(int loses)
	{
		setInteger(MY_LOSES, loses);
	}
	
	public void setMyScore(int score)
	{
		setInteger(MY_SCORE, score);
	}

	public int getZalvoTixTimeout()
	{
		// Returns the stored value, or I_VENGO_TIMEOUT_DEFAULT if none has been set.
		return getInteger(I_VENGO_TIMEOUT, I_VENGO_TIMEOUT_DEFAULT);
	}
	
	public void setZalvoTixTimeout(int timeout)
	{
		setInteger(I_VENGO_TIMEOUT, timeout);
	}

	public boolean isFullVersionUnlocked()
	{
		// False until setFullVersionUnlocked stores true, and false again after clear.
		return isEnabled(FULL_VERSION_UNLOCKED, false);
	}
	
	public void setFullVersionUnlocked(boolean unlocked)
	{
		setEnabled(FULL_VERSION_UNLOCKED, unlocked);
	}

	public boolean isNewVersionOffered()
	{
		return isEnabled(NEW_VERSION_OFFER, false);
	}
	
	public void setNewVersionOffered(boolean offered)
	{
		setEnabled(NEW_VERSION_OFFER, offered);
	}

}

/*
 * Keeps the user's gender and birthday for ad targeting in one process-wide instance backed by the
 * private "person_data" preferences. The constructor restores saved values and deletes any stored
 * value that no longer parses, so a bad entry is dropped rather than failing again on every start.
 * setAdTargeting fills in only the values still missing, from the signed-in Google+ profile, and
 * the parse helpers write each recognized value back to preferences. Callers then read the values
 * through the getters, and getAdmobGender turns the gender into an AdRequest constant.
 */
package by.briretor.kingsquare.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import by.briretor.kingsquare.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PersonData {

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static final String PERSON_DATA_PREF = "person_data";
	private static final String KEY_BIRTHDAY = "birthday";
	private static final String KEY_GENDER = "gender";
	private static final String TAG = PersonData.class.getSimpleName();
	private static PersonData instance;
	private Date mBirthday;
	private Gender mGender;
	private SharedPreferences prefs;

	private PersonData(Context ctx) {
		prefs = ctx.getSharedPreferences(PERSON_DATA_PREF, Context.MODE_PRIVATE);
		if (prefs.contains(KEY_GENDER)) {
			final String genderString = prefs.getString(KEY_GENDER, null);
			if (genderString != null) {
				try {
					// Gender is stored by enum name, so valueOf reverses saveGender; a stored name
					// that matches no constant lands in the catch and is removed.
					mGender = Gender.valueOf(genderString);
					Log.d(TAG, "have saved gender: " + mGender);
				} catch (Exception ex) {
					Log.e(TAG, "can't parse gender", ex);
					Editor ed = prefs.edit();
					ed.remove(KEY_GENDER);
					ed.commit();
				}
			}
		}
		if (prefs.contains(KEY_BIRTHDAY)) {
			final String birthdayString = prefs.getString(KEY_BIRTHDAY, null);
			if (birthdayString != null) {
				try {
					// The birthday is stored as the raw profile string and parsed again here with
					// the same yyyy-MM-dd pattern, for example "1990-05-17".
					mBirthday = DATE_FORMAT.parse(birthdayString);
					Log.d(TAG, "have saved birthday: " + mBirthday);
				} catch (ParseException e) {
					Log.e(TAG, "can't parse birthday", e);
					Editor ed = prefs.edit();
					ed.remove(KEY_BIRTHDAY);
					ed.commit();
				}
			}
		}
	}

	/**
	 * Synchronized so concurrent first calls create only one instance; the context given on the
	 * first call is the only one used, and later arguments are ignored.
	 */
	public static synchronized PersonData getInstance(Context ctx) {
		if (instance == null) {
			instance = new PersonData(ctx);
		}
		return instance;
	}

	public boolean hasKnownBirthday() {
		return mBirthday != null;
	}

	public Date getBirthday() {
		return mBirthday;
	}

	public boolean hasKnownGender() {
		return mGender != null;
	}

	public int getAdmobGender() {
		// A gender that is null or not matched by a case stays GENDER_UNKNOWN.
		int res = AdRequest.GENDER_UNKNOWN;
		if (mGender != null) {
			switch (mGender) {
			case MALE:
				res = AdRequest.GENDER_MALE;
				break;
			case FEMALE:
				res = AdRequest.GENDER_FEMALE;
				break;

			}
		}
		return res;
	}

	private void saveGender() {
		if (mGender != null) {
			Editor ed = prefs.edit();
			ed.putString(KEY_GENDER, mGender.toString());
			ed.commit();
		}
	}

	/**
	 * Only gender codes 0 and 1 are kept and saved; any other code leaves the gender unknown and
	 * writes nothing, so a later call tries the profile again.
	 */
	private void parseGender(Person me) {
		// Google+ gender codes: 0 - male, 1 - female
		switch (me.getGender()) {
		case 0:
			mGender = Gender.MALE;
			saveGender();
			Log.d(TAG, "my gender: boy");
			break;
		case 1:
			mGender = Gender.FEMALE;
			saveGender();
			Log.d(TAG, "my gender: girl");
			break;
		default:
			mGender = null;
			Log.d(TAG, "my gender: unknown");
			break;
		}
	}

	private void parseBirthday(Person me) {
		final String birthday = me.getBirthday();
		if (birthday != null) {
			try {
				mBirthday = DATE_FORMAT.parse(birthday);
				Editor ed = prefs.edit();
				// Written only after the parse succeeds, so the constructor never reads back a
				// string this method could not parse.
				ed.putString(KEY_BIRTHDAY, birthday);
				ed.commit();
				Log.d(TAG, "my birthday: born on " + mBirthday);
			} catch (ParseException e) {
				Log.w(TAG, "my birthday: can't parse", e);
				mBirthday = null;
			}
		} else {
			Log.d(TAG, "my birthday: private");
			mBirthday = null;
		}
	}

	/**
	 * Only fills values still unknown. Cached values are never refreshed from the profile, and a
	 * null client or a missing profile changes nothing.
	 */
	public void setAdTargeting(GoogleApiClient client) {
		if (client != null) {
			Person me = Plus.PeopleApi.getCurrentPerson(client);
			// Each value is fetched only while still null, so a value restored from preferences
			// blocks any profile lookup for that field.
			if (mGender == null && me != null) {
				parseGender(me);
			}
			if (mBirthday == null && me != null) {
				parseBirthday(me);
			}
		} else {
			Log.e(TAG, "logged but api client is null");
		}
	}

	/**
	 * Constant names are the stored preference values; renaming one makes existing saved genders
	 * fail to parse and get deleted.
	 */
	private enum Gender {
		MALE, FEMALE
	}
}

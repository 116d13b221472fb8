/*
 * Supplies the identity the network client sends: an access token once one is set, otherwise a
 * per-install device id. The device id is resolved once and cached in a static field. It tries, in
 * turn, an encrypted copy in a file on external storage, a content provider query (only when
 * PackageUtils reports a non-free version), and a fresh UUID from DeviceUuidFactory. A SHA-1 check
 * value of the id kept in default shared preferences ties the id to this install, and a mismatch
 * forces a new id. Ids that did not come from the file are written back to it, DES-encrypted under
 * key bytes derived from the app's signing certificate.
 */
package by.briretor.kingsquare.network.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import by.briretor.kingsquare.Log;
import by.briretor.kingsquare.util.PackageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Credentials {

	private static final String TAG = Credentials.class.getSimpleName();
	/**
	 * Resolved against the external storage root by both storeTokenOnCard and restoreFromSdCard;
	 * storeTokenOnCard creates any missing parent folders.
	 */
	private static final String SECRET_TOKEN_FILE = "/Android/data/balda/settings.tkn";
	private static final String DEFAULT_NICK = "Player";

	/**
	 * Set by setToken; while it is null, getToken falls back to the device id.
	 */
	private static String sToken;
	private static String sUserNickname;
	/**
	 * Once non-null, getDeviceId returns this value without touching the file, the provider or
	 * preferences.
	 */
	private static String deviceId;
	private static DeviceUuidFactory uuidFactory;
	private static SharedPreferences prefs;
	/**
	 * Used as the preference key under which the SHA-1 check value of the device id is kept.
	 */
	private static final String TOKEN_SECRET = "keep_screen_off";

	public static void setUserNickname(String userNickname) {
		sUserNickname = userNickname;
	}

	public static void setToken(String accessToken) {
		sToken = accessToken;
	};

	/**
	 * Returns the token given to setToken or, while none is set, the device id, which may read
	 * storage on the first call.
	 */
	public static String getToken(Context ctx) {
		String token;
		if (sToken == null) {
			Log.e(TAG, "no real token, returning device id!");
			token = getDeviceId(ctx);
		} else {
			token = sToken;
		}
		return token;
	}

	/**
	 * Both null and empty names yield DEFAULT_NICK.
	 */
	public static String getUserNickname() {
		String nickname;
		if (TextUtils.isEmpty(sUserNickname)) {
			Log.e(TAG, "no user name!");
			nickname = DEFAULT_NICK;
		} else {
			nickname = sUserNickname;
		}
		
		return nickname;
	}

	/**
	 * Synchronized, so concurrent first calls resolve and persist one id instead of racing on the
	 * shared static fields.
	 */
	public synchronized static String getDeviceId(Context ctx) {
		if (deviceId != null) {
			Log.i(TAG, "deviceId is set");
			return deviceId;
		}

		// Set when the id did not come from the file, so the id finally chosen is written there at
		// the end.
		boolean generateNew = false;
			deviceId = restoreFromSdCard(ctx);
			if (deviceId == null) {
				Log.d(TAG, "no deviceId on sd card");
				generateNew = true;
			}

		if (deviceId == null) {
			// try retrieve from free version
			if (!PackageUtils.isFreeVersion(ctx)) {
				Cursor cursor = ctx
						.getContentResolver()
						.query(Uri.parse("content://by.briretor.kingsquare/token"),
								null, null, null, null);
				if (cursor != null) {
					// Takes the first column of the first row as the id.
					cursor.moveToFirst();
					deviceId = cursor.getString(0);
					if (deviceId != null) {
						Log.d(TAG,
								"deviceId was taken from free version");
					} else {
						Log.e(TAG, "deviceId from content provider is null");
					}
					cursor.close();
				} else {
					Log.w(TAG, "deviceId content provider not found");
				}
			}

			// Last resort: a UUID from the lazily created DeviceUuidFactory.
			if (deviceId == null) {
				deviceId = getUuidFactory(ctx).getDeviceUuid().toString();
			}
		}

		// An id from any source that does not parse as a UUID is dropped, the factory's stored
		// state is cleared, and a new factory UUID replaces it.
		try {
			UUID.fromString(deviceId);
		} catch (Exception e) {
			Log.e(TAG, "invalid deviceId retrieved");
			DeviceUuidFactory.clear(ctx.getApplicationContext());
			uuidFactory = new DeviceUuidFactory(ctx.getApplicationContext());
			deviceId = uuidFactory.getDeviceUuid().toString();
		}

		// Compares the stored check value with the hash of the current id. Example: with nothing
		// stored, the hash is saved and the id kept; if a stored hash exists and differs, the id
		// is replaced by a fresh factory UUID and written to the file.
		String key = getPrefs(ctx).getString(TOKEN_SECRET, null);
		String realKey = getTokenSecret(deviceId);
		if (!TextUtils.isEmpty(realKey)) {
			if (TextUtils.isEmpty(key)) {

				SharedPreferences.Editor editor = getPrefs(ctx).edit();
				editor.putString(TOKEN_SECRET, realKey);
				// commit writes synchronously, so the check value is persisted before the id is
				// returned.
				editor.commit();
				
				
			} else if (!key.equals(realKey)) {
				// stored hash belongs to another id, so a fresh id is generated
				DeviceUuidFactory.clear(ctx.getApplicationContext());
				uuidFactory = new DeviceUuidFactory(ctx.getApplicationContext());
				deviceId = uuidFactory.getDeviceUuid().toString();
				generateNew = true;
			}
		}

		if (generateNew) {
			storeTokenOnCard(ctx, deviceId);
		}

		Log.i(TAG, "deviceId is set");
		return deviceId;
	}
	
	private static DeviceUuidFactory getUuidFactory(Context ctx) {
		if (uuidFactory == null) {
			uuidFactory = new DeviceUuidFactory(ctx.getApplicationContext());
		}
		return uuidFactory;
	}
	
	/**
	 * Hashes the id, a fixed word and the id again, concatenated. Null or empty input is returned
	 * unchanged, so realKey is empty and getDeviceId skips the check.
	 */
	private static String getTokenSecret(String deviceId) {
		String result = deviceId;
		if (!TextUtils.isEmpty(deviceId)) {
			String trash1 = "kingsquaregame";
			String trash2 = deviceId;
			String s = deviceId + trash1 + trash2;
			result = sha1Hash(s);
		}
		return result;
	}
	
	/**
	 * Returns 40 upper-case hex characters, two per digest byte via %02X, or null if SHA-1 or
	 * UTF-8 is unavailable.
	 */
	private static String sha1Hash(String toHash) {
        String hash = null;
        try {
                MessageDigest digest = MessageDigest.getInstance( "SHA-1" );
                byte[] bytes = toHash.getBytes("UTF-8");
                digest.update(bytes, 0, bytes.length);
                bytes = digest.digest();

                StringBuilder sb = new StringBuilder();
                for( byte b : bytes )
                {
                    sb.append( String.format("%02X", b) );
                }
                hash = sb.toString();

        }
        catch( NoSuchAlgorithmException e )
        {
                e.printStackTrace();
        }
        catch( UnsupportedEncodingException e )
        {
                e.printStackTrace();
        }
        return hash;
	}
	
	/**
	 * Parses the first signing signature as an X.509 certificate and returns the 20-byte SHA-1
	 * digest of its encoded public key, so the same signing key always yields the same bytes. If
	 * SHA-1 is unavailable, the package name bytes are used instead.
	 */
	private static byte[] getAppCertificate(Context ctx) {
		
		PackageManager pm = ctx.getPackageManager();
		String packageName = ctx.getPackageName();
		int flags = PackageManager.GET_SIGNATURES;
		PackageInfo packageInfo = null;

		try {
		    packageInfo = pm.getPackageInfo(packageName, flags);
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		Signature[] signatures = packageInfo.signatures;
		byte[] cert = signatures[0].toByteArray();
		
		
		InputStream input = new ByteArrayInputStream(cert);

		CertificateFactory cf = null;
		try {
		    cf = CertificateFactory.getInstance("X509");
		} catch (CertificateException e) {
		    e.printStackTrace();
		}
		X509Certificate c = null;
		try {
		    c = (X509Certificate) cf.generateCertificate(input);
		} catch (CertificateException e) {
		    e.printStackTrace();
		}

		byte[] masterKey = null;
		String algorithm = "SHA1";
		try {
		    MessageDigest md = MessageDigest.getInstance(algorithm);
		    byte[] publicKey = md.digest(c.getPublicKey().getEncoded());
		    masterKey = publicKey;
		    
		} catch (NoSuchAlgorithmException e1) {
		    masterKey = ctx.getPackageName().getBytes(); // plan B
		}
		
		return masterKey;

	}
	
	private static byte[] getSecretKey(Context ctx) throws Exception {
		return getAppCertificate(ctx);
	}
	
	private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        // DESKeySpec takes the first 8 bytes of raw and throws if there are fewer; from a 20-byte
        // digest, 8 bytes form the key and 12 are ignored.
        DESKeySpec dks = new DESKeySpec(raw);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
        SecretKey key = skf.generateSecret(dks);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
	}

	/**
	 * Needs the same key bytes as encrypt. A file written under another signing key fails here,
	 * and restoreFromSdCard then returns null.
	 */
	private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        DESKeySpec dks = new DESKeySpec(raw);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
        SecretKey key = skf.generateSecret(dks);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
	}
	
    private static void storeTokenOnCard(Context ctx, String token) {
    	// A null context or token writes nothing.
    	if (ctx == null || token == null) {
    		return;
    	}
    	
    	byte[] data;
    	try {
    		// Encryption runs before the storage check, so an error aborts before any file is
    		// touched. The default charset suffices because UUID text is ASCII and round-trips
    		// through new String in restoreFromSdCard.
    		data = encrypt(getSecretKey(ctx), token.getBytes());
		} catch (Exception e) {
			Log.e(TAG, "can't crypt deviceId", e);
			return;
		}
    	
        String sdState = android.os.Environment.getExternalStorageState();
        // Writing needs fully mounted storage; the read-only state is only logged.
        if (android.os.Environment.MEDIA_MOUNTED.equals(sdState)) {
                File sdDir = Environment.getExternalStorageDirectory();
                File storeFile = new File(sdDir, SECRET_TOKEN_FILE);
                
                if (!storeFile.getParentFile().exists()) {
                	storeFile.getParentFile().mkdirs();
                }

                BufferedOutputStream bw = null;
                try {
                        // FileOutputStream truncates, so any earlier file is replaced whole.
                        bw = new BufferedOutputStream(new FileOutputStream(storeFile));
                        bw.write(data);
                        Log.d(TAG, "deviceId was written on SD card");
                } catch (IOException e) {
                        Log.e(TAG, "can't write deviceId file", e);
                } finally {
                        // Flush and close are tried separately, so a flush failure still lets the
                        // stream close.
                        if (bw != null) {
                                try {
                                        bw.flush();
                                } catch (IOException e) {
                                        Log.e(TAG, "can't flush deviceId file", e);
                                }
                                try {
                                        bw.close();
                                } catch (IOException e) {
                                        Log.e(TAG, "can't close deviceId file", e);
                                }
                        }
                }
        } else {
                Log.e(TAG, "sd not mounted");
        }
    }
    
    /**
     * Returns the decrypted id, or null when storage is unavailable or the file is missing,
     * unreadable, undecryptable or not a UUID.
     */
    private static String restoreFromSdCard(Context ctx) {

    	String tokenId = null;

        String sdState = android.os.Environment.getExternalStorageState();
        // Unlike writing, reading also accepts read-only storage.
        if (android.os.Environment.MEDIA_MOUNTED.equals(sdState) || android.os.Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdState)) {
                File sdDir = Environment.getExternalStorageDirectory();
                File storeFile = new File(sdDir, SECRET_TOKEN_FILE);
                if (storeFile.exists()) {
                        byte[] data = null;
                        BufferedInputStream br = null;
                        try {
                                ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                                br = new BufferedInputStream(new FileInputStream(storeFile));
                                byte[] buf = new byte[1024];
                                int len;
                                // Copies the whole file in 1 KB chunks until read returns -1 at
                                // end of stream.
                                while((len = br.read(buf)) >= 0) {
                                        ostream.write(buf, 0, len);
                                }
                                data = ostream.toByteArray();
                        } catch (IOException e) {
                        } finally {
                                if (br != null) {
                                        try {
                                                br.close();
                                        } catch (IOException e) {
                                        }
                                }
                        }
                        
                        // An IOException leaves data null, because data is assigned only after the
                        // loop, so decryption is skipped.
                        if (data != null) {
                        	try {
                        		data = decrypt(getSecretKey(ctx), data);
                        		tokenId = new String(data);
                        		Log.d(TAG, "deviceId decrypted from sd card");
                        	} catch (Exception e) {
                        		Log.e(TAG, "can't decrypt deviceId", e);
                        	} 
                        	
                        }
                }
        } 
        
        // A decrypted value that is not UUID text is treated as absent, so getDeviceId generates
        // and stores a new id.
        if (tokenId != null) {
        	try {
        		UUID.fromString(tokenId);
        	} catch (Exception e) {
        		Log.e(TAG, "invalid deviceId on sd card");
        		tokenId = null;
        	}
        }
        
        return tokenId;
    }
    
    /**
     * Caches the application context's default preferences on the first call; later calls ignore
     * ctx.
     */
    private static SharedPreferences getPrefs(Context ctx) {
    	if (prefs == null) {
    		prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
    	}
    	return prefs;
    }
}

package by.briretor.kingsquare.network.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random UUID made once per install and kept in SharedPreferences. clear forgets it, so the next
 * instance makes a new one.
 */
public class DeviceUuidFactory {

    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";

    private final UUID uuid;

    public DeviceUuidFactory(Context ctx) {
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        final String id = prefs.getString(PREFS_DEVICE_ID, null);
        if (id != null) {
            uuid = UUID.fromString(id);
        } else {
            uuid = UUID.randomUUID();
            prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
        }
    }

    public UUID getDeviceUuid() {
        return uuid;
    }

    public static void clear(Context ctx) {
        ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().remove(PREFS_DEVICE_ID).commit();
    }
}

// Stand-in for the Google Play In-app Billing v3 helper: answers unpaid (owns nothing, every purchase fails).
package by.briretor.kingsquare.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

    private static final Set<String> ownedForTest = new HashSet<String>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** For tests only: from now on the inventory of every helper owns this item. */
    public static void setOwnedForTest(String sku) {
        synchronized (ownedForTest) {
            ownedForTest.add(sku);
        }
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Set<String> owned;
        synchronized (ownedForTest) {
            owned = new HashSet<String>(ownedForTest);
        }
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory(owned));
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(3, "Billing unavailable."), null);
            }
        });
    }

    /** No purchase screen is ever started, so no result is ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    /** Listeners are called later on the main thread, and not at all after dispose. */
    private void post(final Runnable callback) {
        handler.post(new Runnable() {
            public void run() {
                if (!disposed) {
                    callback.run();
                }
            }
        });
    }
}

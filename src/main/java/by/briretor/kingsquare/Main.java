/*
 * Runs the whole app as one activity that hosts a PageContainer of pages and also drives in-app
 * billing, banner and interstitial ads, game-services sign-in, the screen wake lock and usage
 * statistics. onCreate may switch tablets to hdpi metrics, then decides from the Settings
 * full-version flag whether the ad layout is used, starts asynchronous billing setup, loads sounds
 * on a thread and shows the splash page. onResume then loads ads and either moves straight to the
 * menu or runs LoadTask, which initializes the WordProcessor before moving on. The purchase and
 * inventory callbacks call unlock, which sets that same Settings flag and tears down the ads, so
 * isFreeVersion reads false from then on. Dialog ids go to the pages first, and this class only
 * builds the tutorial and server-message dialogs itself.
 */
package by.briretor.kingsquare;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import by.briretor.kingsquare.ad.PersonData;
import by.briretor.kingsquare.billing.IabHelper;
import by.briretor.kingsquare.billing.IabResult;
import by.briretor.kingsquare.billing.Inventory;
import by.briretor.kingsquare.billing.Purchase;
import by.briretor.kingsquare.dialogs.InfoDialog;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.network.client.GameHandler;
import by.briretor.kingsquare.pages.AlphabetPage;
import by.briretor.kingsquare.pages.BlacklistPage;
import by.briretor.kingsquare.pages.GamePage;
import by.briretor.kingsquare.pages.MenuPage;
import by.briretor.kingsquare.pages.NetworkGamePage;
import by.briretor.kingsquare.pages.Page;
import by.briretor.kingsquare.pages.SettingsPage;
import by.briretor.kingsquare.pages.SinglePlayerGamePage;
import by.briretor.kingsquare.pages.SplashPage;
import by.briretor.kingsquare.pages.TwoPlayersGamePage;
import by.briretor.kingsquare.pages.UsedWordsPage;
import by.briretor.kingsquare.pages.UserDictionaryPage;
import by.briretor.kingsquare.processor.WordProcessor;
import by.briretor.kingsquare.settings.Settings;
import by.briretor.kingsquare.sound.SoundManager;
import by.briretor.kingsquare.statistics.StatisticsFacadeWrapper;
import by.briretor.kingsquare.statistics.TimeOnPage;
import by.briretor.kingsquare.util.PackageUtils;
import by.briretor.kingsquare.util.ViewUtil;
import by.briretor.kingsquare.view.CurlSurfaceView;
import by.briretor.kingsquare.view.PageContainer;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.mediation.customevent.CustomEventExtras;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.google.example.games.basegameutils.GameHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.mail.android.adman.Tracer;
import ru.mail.android.adman.mediation.AdmanAdmobCustomEventBanner;

public class Main extends BaseGameActivity {

    private static final String TAG = Main.class.getSimpleName();


    /**
     * Minimum gap between interstitials, checked against SystemClock.elapsedRealtime in
     * requestInterstitialAd; because lastAdShowTime starts at -1, the first check measures time
     * since boot plus one.
     */
    private static final int TIME_BETWEEN_ADS = 45000; // ms
    /**
     * Request code passed to launchPurchaseFlow; onActivityResult gives results to mHelper, which
     * recognises its own request.
     */
    private static final int RC_REQUEST = 10001;
    /**
     * Pages on which bringAdToFront leaves the banner where it is; the lookup uses the page's
     * exact runtime class, so a subclass of a listed page is not covered.
     */
    private static final Set<Class<? extends Page>> FORBIDDEN_PAGES = Collections
            .unmodifiableSet(new HashSet<Class<? extends Page>>(Arrays
                    .asList(SplashPage.class, SinglePlayerGamePage.class,
                            TwoPlayersGamePage.class, AlphabetPage.class,
                            UsedWordsPage.class, BlacklistPage.class, UserDictionaryPage.class,
                            NetworkGamePage.class)));
    /**
     * Item ids for the options menu built in onPrepareOptionsMenu and dispatched in
     * onOptionsItemSelected.
     */
    private static final int MENU_NEW_GAME = Menu.FIRST;
    private static final int MENU_SETTINGS = Menu.FIRST + 1;
    private PageContainer pageContainer;
    /**
     * Non-null only while a lock is held, which lets takeWakelock and releaseWakelock both be
     * called repeatedly.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Set at the very end of onDestroy; LoadTask reads it so it does not animate pages of a dead
     * activity.
     */
    private boolean destroyed = false;
    private AdView adView;
    /**
     * Created only for free versions and dropped to null by unlock, which turns showInterstitialAd
     * into a no-op.
     */
    private InterstitialAd interstitial;
    /**
     * elapsedRealtime of the last interstitial that was reported shown, or -1 before any.
     */
    private long lastAdShowTime = -1;
    /**
     * Text for the next server-message dialog; written by showServerMessage and applied in
     * onPrepareDialog.
     */
    private String serverMessageText;

    /**
     * Receives forwarded sign-in results; may be null, in which case those events are only handled
     * here.
     */
    private GooglePlusListener mGooglePlusListener;
    private StatisticsFacadeWrapper statistics;

    public interface GooglePlusListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    /**
     * Opaque background that fills the canvas with one colour and then draws square grid lines
     * every cell pixels, starting half a cell before the edge. With cell 40, vertical lines fall
     * at x = -20, 20, 60, and so on until x passes width plus one cell. cell / 2 is integer
     * division, so a cell of 41 starts at -20. setAlpha and setColorFilter ignore their arguments,
     * so alpha and tint changes have no effect on it.
     */
    private static class GridDrawable extends Drawable
    {

        private int cell;
        private Paint paint;
        private int background;

        public GridDrawable(int cell, Paint paint, int background) {
            super();
            this.cell = cell;
            this.paint = paint;
            this.background = background;
        }


        @Override
        public void draw(Canvas canvas) {
            canvas.drawColor(background);
            for (float x = -cell / 2; x < canvas.getWidth() + cell; x += cell) {
                canvas.drawLine(x, 0, x, canvas.getHeight(), paint);
            }
            for (float y = -cell / 2; y < canvas.getHeight() + cell; y += cell) {
                canvas.drawLine(0, y, canvas.getWidth(), y, paint);
            }
        }

        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }


        public void setAlpha(int alpha) {

        }


        public void setColorFilter(ColorFilter cf) {

        }

    }

    /**
     * Forces tablets (smallest side of at least 600dp) to use
     * the hdpi drawable resources to improve the graphic quality
     */
    private void doHighDpiHack() {
        // Example: 1200 x 1920 px at density 2.0 is 600 x 960 dp; the smaller side reaches 600, so
        // density becomes 1.5 and layouts size dp values with that factor. onCreate runs this
        // before setContentView, so inflated views already use the new metrics.
        Resources res = getResources();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        float widthDp = dm.widthPixels / dm.density;
        float heightDp = dm.heightPixels / dm.density;
        Log.d(TAG, widthDp + " dp X " + heightDp + " dp");

        if (Math.min(widthDp, heightDp) >= 600.0f) {
            Log.d(TAG, "min dimension is over 600dp, seems that this is tablet, switching it to the HDPI mode");
            dm.densityDpi = DisplayMetrics.DENSITY_HIGH;
            dm.density = 1.5f;
            dm.xdpi = DisplayMetrics.DENSITY_HIGH;
            dm.ydpi = DisplayMetrics.DENSITY_HIGH;

            res.updateConfiguration(res.getConfiguration(), dm);
        }
    }

    /**
     * Persists the unlock and then removes every ad: the interstitial reference is dropped, a
     * local broadcast tells any receivers to hide ads, and the banner is removed from the root and
     * destroyed. Errors from removal or destroy are swallowed so the remaining steps still run.
     * When adView is already null, only the setting, the interstitial and the broadcast are
     * touched.
     */
    private void unlock() {
        Settings.getInstance(getApplicationContext()).setFullVersionUnlocked(true);
        if (interstitial != null) {
            interstitial = null;
        }

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
        lbm.sendBroadcast(new Intent("by.briretor.balda.HIDE_ADS"));
        if (adView != null) {
            adView.setVisibility(View.GONE);
            ViewGroup root = (ViewGroup) findViewById(R.id.root);
            try {
                root.removeView(adView);
            } catch (Exception ignore) {
            }
            try {
                adView.destroy();
            } catch (Exception ignore) {
            }
            adView = null;
        }
    }

    /**
     * Starts the premium purchase through mHelper; the result arrives in mPurchaseFinishedListener
     * via onActivityResult. A missing helper or any exception from the launch shows the same
     * "can't purchase" toast.
     */
    public void startPurchase() {
        try {
            if (mHelper != null) {
                mHelper.launchPurchaseFlow(this, "by.briretor.kingsquare.premium", RC_REQUEST,
                        mPurchaseFinishedListener, "");
            } else {
                Toast.makeText(getApplicationContext(), R.string.ads_cant_purchase,
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Log.e(TAG, "can't start purchase", ex);
            Toast.makeText(getApplicationContext(), R.string.ads_cant_purchase, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The billing helper gets the first chance at every result; only results it does not claim
        // go to the superclass.
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Called from onCreate before super.onCreate so the game helper is configured first.
     * setConnectOnStart(false) stops automatic sign-in, leaving beginUserInitiatedSignIn as the
     * way in. The Plus and Games scopes and APIs are added to the helper's client builder.
     */
    protected void onBeforeOnCreate() {
        if (Consts.DEBUG) {
            enableDebugLog(true);
        }
        setRequestedClients(GameHelper.CLIENT_GAMES);
        getGameHelper().setConnectOnStart(false);

        // configure game services
        GameHelper gh = getGameHelper();
        GoogleApiClient.Builder builder = gh.createApiClientBuilder();
        builder.addScope(Plus.SCOPE_PLUS_LOGIN)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .addScope(Games.SCOPE_GAMES)
                .addApi(Plus.API)
                .addApi(Games.API);
    }

    /**
     * Order matters here: the unlock flag is settled before the layout is chosen, ads are wired
     * only after the views exist, and the splash page is shown before onResume decides where to go
     * next.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        statistics = new StatisticsFacadeWrapper(getApplicationContext());

        onBeforeOnCreate();
        doHighDpiHack();

        // check if we should unlock this version
        Settings settings = Settings.getInstance(getApplicationContext());
        boolean unlocked = settings.isFullVersionUnlocked();
        // A free install on a device that also has the full app is unlocked here, so the
        // isFreeVersion checks below already return false and the ad-free layout is used.
        if (isFreeVersion() && !unlocked && PackageUtils.isFullVersionInstalled(getApplicationContext())) {
            Log.d(TAG, "full version installed so unlocking free version too");
            Toast.makeText(getApplicationContext(), R.string.ads_full_version_was_installed, Toast.LENGTH_SHORT).show();
            settings.setFullVersionUnlocked(true);
        }

        super.onCreate(savedInstanceState);


        boolean keep = settings.isKeepScreenOn();
        if (keep) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Screens below hdpi density also drop the status bar, which leaves more room for the
        // board.
        if (metrics.densityDpi < DisplayMetrics.DENSITY_HIGH) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Only free versions get the layout that contains the banner; the no-ads layout has no
        // adView, which is why adView stays null otherwise.
        if (isFreeVersion()) {

            setContentView(R.layout.main);
        } else {
            setContentView(R.layout.main_no_ads);
        }


        if (Consts.DEBUG) {
            Tracer.enabled = true;
        }
        String padId;
        if (Consts.DEBUG) {
            padId = "test";
        } else {
            padId = "YOUR_ADMAN_PAD_ID";
        }
        Log.d(TAG, "init ad man with pad id = " + padId);
        // Configures the mediated banner adapter with the chosen pad id.
        AdmanAdmobCustomEventBanner.config(6392, padId);


        // Created on every start; setup below is asynchronous, so a purchase started before it
        // finishes goes through whatever state the helper is in.
        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        mHelper.enableDebugLogging(Consts.DEBUG);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // A failed setup is only logged, so no inventory check runs and an existing purchase
            // will not unlock the app during this launch.
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.w(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                try {
                    // IllegalStateException from the query is swallowed so a callback that arrives
                    // for an invalid activity does nothing.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IllegalStateException ignore) {
                    // if activity is not valid then do nothing
                }

            }
        });

        // Makes the hardware volume keys control the music stream, which the game sounds play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Sound loading runs on its own thread so it does not block onCreate.
        new Thread() {
            @Override
            public void run() {
                SoundManager.getInstance(getApplicationContext()).initSounds();
            }
        }.start();


        // The curl view is attached and the pages are created before any page is shown; the splash
        // stays up until onResume or LoadTask animates to the menu.
        pageContainer = (PageContainer) findViewById(R.id.pageView);
        CurlSurfaceView curlView = (CurlSurfaceView) findViewById(R.id.page_curl_view);
        pageContainer.setCurlView(curlView);
        pageContainer.initPages(this);

        pageContainer.show(SplashPage.class);

        // The interstitial is only created here; its first load happens in onResume.
        if (isFreeVersion()) {

            adView = (AdView) findViewById(R.id.adView);
            fixBannerSize();

            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(getString(R.string.admob_unit_id_interstitial));
            pageContainer.setAdView(adView);
        }

        // Applied last, because it needs pageContainer and the inflated root view.
        inverseColors();

    }

    /**
     * When the use_full_banner resource is false, the banner is forced to 320 x 50 dp converted to
     * pixels and pinned bottom centre; at density 2.0 that is 640 x 100 px.
     */
    private void fixBannerSize() {
        boolean useFullBanner = getResources().getBoolean(R.bool.use_full_banner);
        if (!useFullBanner) {
            int width = (int) (320 * getApplicationContext().getResources().getDisplayMetrics().density);
            int height = (int) (50 * getApplicationContext().getResources().getDisplayMetrics().density);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            adView.setLayoutParams(layoutParams);
            Log.d(TAG, "ad view size forced to " + width + " x " + height);
        }
    }

    /**
     * Public so the theme can be reapplied when the setting changes. Inverse mode uses a plain
     * white background; otherwise a GridDrawable with the cell_size dimension and background_color
     * is used. ViewUtil then recolours the whole root view tree to match.
     */
    public void inverseColors() {
        boolean inversed = Settings.getInstance(getApplicationContext()).isInverseEnabled();
        Log.d(TAG, "colors inversed: " + inversed);
        Drawable background;
        if (inversed) {
            background = new ColorDrawable(Color.WHITE);
        } else {
            int size = Math.round(getResources().getDimension(R.dimen.cell_size));
            Paint gridPaint = new GridPaint(getResources());
            int color = getResources().getColor(R.color.background_color);
            background = new GridDrawable(size, gridPaint, color);
        }
        pageContainer.setPagesBackground(background);
        ViewGroup root = (ViewGroup) findViewById(R.id.root);
        ViewUtil.inverseColors(root, inversed);
    }


    /**
     * Returns true if app is free version
     *
     * @return true if app is free version
     */
    private boolean isFreeVersion() {
        // The stored unlock flag, set by a purchase or an installed full version, takes priority
        // over the package check.
        boolean unlocked = Settings.getInstance(getApplicationContext()).isFullVersionUnlocked();
        if (unlocked) {
            // there was in-app purchase
            Log.d(TAG, "version was unlocked, no ads");
            return false;
        }

        return PackageUtils.isFreeVersion(getApplicationContext());
    }

    @Deprecated
    private String getVersion() {
        // Returns null when the package info cannot be found.
        String version = null;
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return version;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A null current page clears the menu and returns false, so no menu appears.
        Page current = pageContainer.getCurrent();
        if (current == null) {
            menu.clear();
            return false;
        }


        // Only the single-player and two-player pages get the menu. The items are added once, and
        // a non-empty menu is returned as is so later calls do not add duplicates.
        boolean isGamePage = current.getClass() == SinglePlayerGamePage.class
                || current.getClass() == TwoPlayersGamePage.class;
        if (isGamePage) {
            if (menu.size() > 0) {
                return true;
            }
            MenuItem item;
            item = menu.add(Menu.NONE, MENU_NEW_GAME, Menu.NONE, R.string.options_menu_new_game);
            item.setIcon(android.R.drawable.ic_menu_add);
            item = menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.options_menu_settings);
            item.setIcon(android.R.drawable.ic_menu_preferences);

            return true;
        }

        // Every other page returns false, so the options menu is not shown there.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles any GamePage, not only the two classes that build the menu; ids it does not know
        // still return true.
        Page current = pageContainer.getCurrent();
        if (current instanceof GamePage) {
            GamePage gamePage = (GamePage) current;
            switch (item.getItemId()) {
                case MENU_NEW_GAME:
                    gamePage.offerNewGame();
                    break;
                case MENU_SETTINGS:
                    gamePage.animateTo(SettingsPage.class, PageContainer.Direction.RIGHT);
                    break;
            }

            return true;
        }

        return false;

    }

    /**
     * Does nothing if a lock is already held, and only takes a screen-bright lock when the
     * keep-screen-on setting is enabled. onStop releases it.
     */
    public void takeWakelock() {
        if (wakeLock != null) {
            Log.d(TAG, "wakelock already taken");
            return;
        }
        boolean keep = Settings.getInstance(getApplicationContext()).isKeepScreenOn();
        if (keep) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
            wakeLock.acquire();
        } else {
            Log.d(TAG, "no need to take wakelock");
        }

    }

    /**
     * Safe to call when nothing is held: it only logs then.
     */
    public void releaseWakelock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
            Log.d(TAG, "wakelock released");
        } else {
            Log.d(TAG, "wakelock already released");
        }
    }

    /**
     * Each resume brings the banner forward and loads a fresh banner ad, but loads the
     * interstitial only if none is ready. If the splash page is current, the app goes straight to
     * the menu when words are already loaded and otherwise starts LoadTask; either way the wake
     * lock is taken.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestBannerAd();

        if (adView != null) {

            adView.loadAd(getAdRequest());

        }

        if (interstitial != null && !interstitial.isLoaded()) {
            Log.d(TAG, "interstitial ad requested");
            interstitial.loadAd(getAdRequest());
        }


        if (pageContainer != null) {
            pageContainer.onResume();
            Page current = pageContainer.getCurrent();
            if (current != null && current.getClass() == SplashPage.class) {
                WordProcessor processor = WordProcessor.getInstance();
                if (processor.isInitialized()) {
                    pageContainer.animateTo(MenuPage.class, PageContainer.Direction.RIGHT);
                } else {
                    new LoadTask().execute();
                }
                takeWakelock();
            }
        }

    }

    /**
     * Colour extras sent with every ad request to the mediated network; the instance initializer
     * below fills them before onCreate can call getAdRequest.
     */
    private final CustomEventExtras extras = new CustomEventExtras();

    {
        extras.setExtra("color_bg", "f5f5f5");
        extras.setExtra("color_text", "000000");
    }

    /**
     * Builds a request that registers a test device in debug builds and adds gender and birthday
     * from PersonData only when they are known.
     */
    private AdRequest getAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (Consts.DEBUG) {
            builder.addTestDevice("YOUR_TEST_DEVICE_ID");
        }

        // add birthday and gender if known
        PersonData personData = PersonData.getInstance(getApplicationContext());
        if (personData.hasKnownGender()) {
            builder.setGender(personData.getAdmobGender());
        }
        if (personData.hasKnownBirthday()) {
            builder.setBirthday(personData.getBirthday());
        }

        builder.addNetworkExtras(extras);

        return builder.build();
    }

    /**
     * Returns whether an ad counts as shown, which requestInterstitialAd uses to reset its timer.
     * Debug builds only toast and report true. When the ad is not ready a load is started and
     * false is returned, so a later call can show it. A null interstitial, as after unlock, gives
     * false.
     */
    private boolean showInterstitialAd() {
        if (Consts.DEBUG) {
            Toast.makeText(getApplicationContext(), "Interstitial ad requested", Toast.LENGTH_SHORT).show();
            return true;
        }
        if (interstitial != null) {
            if (interstitial.isLoaded()) {
                interstitial.show();
                return true;
            } else {
                interstitial.loadAd(getAdRequest());
                return false;
            }
        }
        return false;
    }

    /**
     * Uses the same conditions as bringAdToFront, which it calls.
     */
    public void requestBannerAd() {
        if (isFreeVersion() && adView != null) {
            bringAdToFront();
        }
    }

    /**
     * Raises the banner above the page views only when the current page is not in FORBIDDEN_PAGES;
     * on those pages the banner keeps its place in the z-order.
     */
    public void bringAdToFront() {
        if (isFreeVersion() && adView != null && pageContainer != null) {
            Page current = pageContainer.getCurrent();
            if (current != null) {
                Class<? extends Page> clazz = current.getClass();
                if (!FORBIDDEN_PAGES.contains(clazz)) {

                    adView.bringToFront();
                }
            }
        }
    }

    /**
     * Each page is asked in turn, and the first non-null dialog wins; only ids that no page claims
     * fall through to the tutorial and server-message cases here. A null page array goes straight
     * to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Page[] pages = pageContainer.getPages();
        if (pages != null) {
            for (Page page : pages) {
                Dialog dialog = page.onCreateDialog(id);
                if (dialog != null) {
                    return dialog;
                }
            }
            final Dialog dialog;
            switch (id) {
                case Page.TUTORIAL_DIALOG:
                    dialog = new Dialog(this, R.style.TutorialDialog);
                    dialog.setContentView(R.layout.help_dialog);

                    // The coloured phrases are inserted into the help text, and each span covers
                    // the phrase's first occurrence found by indexOf.
                    final String cellGreen = getString(R.string.help_text_green);
                    final BackgroundColorSpan greenSpan = new BackgroundColorSpan(getResources()
                            .getColor(R.color.cell_available_color));
                    final String cellBlue = getString(R.string.help_text_blue);
                    final BackgroundColorSpan blueSpan = new BackgroundColorSpan(getResources()
                            .getColor(R.color.cell_selected_color));
                    String text = getString(R.string.help_text_part_1, cellGreen, cellBlue);
                    Spannable sp = new SpannableString(text);
                    sp.setSpan(greenSpan, text.indexOf(cellGreen), text.indexOf(cellGreen)
                            + cellGreen.length(), 0);
                    sp.setSpan(blueSpan, text.indexOf(cellBlue), text.indexOf(cellBlue)
                            + cellBlue.length(), 0);

                    TextView textView = (TextView) dialog.findViewById(R.id.help_text_1);
                    textView.setText(sp);

                    final ViewAnimator animator = (ViewAnimator) dialog
                            .findViewById(R.id.help_view_animator);
                    FontManager.applyFont(FontManager.Font.SEGOE, animator, R.id.help_text_1,
                            R.id.help_footer_text_1, R.id.help_text_2, R.id.help_footer_text_2,
                            R.id.help_text_3, R.id.help_footer_text_3);
                    // Each tap advances one child. A tap on the last child marks the help as shown
                    // and removes the dialog, so a later showDialog builds it fresh from the first
                    // child.
                    animator.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (animator.getDisplayedChild() < animator.getChildCount() - 1) {
                                animator.showNext();
                            } else {
                                Settings.getInstance(getApplicationContext()).setHelpShowed(true);
                                removeDialog(Page.TUTORIAL_DIALOG);
                            }
                        }
                    });

                    // Not cancelable, so stepping through to the last child is the only way out.
                    dialog.setCancelable(false);
                    return dialog;
                case Page.SERVER_MESSAGE:
                    // The message text is not set here, because a dialog built once is reused;
                    // onPrepareDialog applies the current text each time.
                    final InfoDialog message = new InfoDialog(this);
                    message.setIconVisible(false);
                    message.setTitle(R.string.network_message_title);
                    message.setCancelable(false);
                    message.setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            message.dismiss();
                        }
                    });
                    return message;
                default:
                    return super.onCreateDialog(id);
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before every showing: it fills in the server message, recolours the dialog's decor view
     * for the inverse setting, and then lets every page adjust the dialog. The activity's own
     * window is skipped, and recolouring errors are only logged.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case Page.SERVER_MESSAGE:
                InfoDialog message = (InfoDialog) dialog;
                message.setMessage(serverMessageText);
                break;
        }

        // inverse colors of all dialogs before showing
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null && window != this.getWindow()) {
                View view = window.getDecorView();
                if (view != null) {
                    boolean inversed = Settings.getInstance(getApplicationContext()).isInverseEnabled();
                    try {
                        ViewUtil.inverseColors(view, inversed);
                    } catch (Exception ex) {
                        Log.e(TAG, "can't inverse colors: ", ex);
                    }
                }
            }
        }

        Page[] pages = pageContainer.getPages();
        if (pages != null) {
            for (Page page : pages) {
                page.onPrepareDialog(id, dialog);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is always consumed and routed to the page container, so the activity never
                // finishes through the default back handling.
                pageContainer.onBackPressed();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Disposes billing, leaves any network game that is not idle, clears language listeners,
     * destroys each page and the banner, and only then marks the activity destroyed for LoadTask.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (Exception ignore) {
            }
        }
        if (pageContainer.getNetworkPageController().getState() != GameHandler.State.IDLE) {
            pageContainer.getNetworkPageController().exit();
        }
        Settings.getInstance(this).clearOnLanguageChangeListeners();
        Page[] pages = pageContainer.getPages();
        if (pages != null) {
            for (Page page : pages) {
                page.onDestroy();
            }
        }

        if (adView != null) {
            adView.destroy();
        }

        destroyed = true;

    }


    public boolean isActivityDestroyed() {
        return destroyed;
    }

    /**
     * Starts a statistics session. A stored install referrer is sent once and then cleared, so
     * later starts do not resend it.
     */
    @Override
    protected void onStart() {
        super.onStart();


        // send user session start event
        StatisticsFacadeWrapper.startSession(this);

        Settings settings = Settings.getInstance(getApplicationContext());
        String referrer = settings.getInstallReferrer();
        if (referrer != null) {
            Log.d(TAG, "sending install referrer: " + referrer);
            StatisticsFacade.onEvent(this, StatisticsFacade.INSTALL_REFERRER, referrer);

            settings.setInstallReferrer(null);
        } else {
            Log.d(TAG, "no install referrer to send");
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
    }


    /**
     * Stops the pages, sends time-on-page statistics, ends the session started in onStart and
     * drops the wake lock.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (pageContainer != null) {
            pageContainer.onStop();
        }
        TimeOnPage.sendStatistics(this);

        // send user session end event
        StatisticsFacadeWrapper.endSession(this);

        releaseWakelock();
    }

    /**
     * Not calling super means no view state is saved, so a recreated activity starts again from
     * the splash page.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // prevent saving state
    }


    /**
     * The text must be stored before showDialog, because onPrepareDialog reads it on every
     * showing, including the first.
     */
    public void showServerMessage(String text) {
        this.serverMessageText = text;
        showDialog(Page.SERVER_MESSAGE);
    }

    @Override
    public void onSignInFailed() {
        if (mGooglePlusListener != null) {
            mGooglePlusListener.onSignInFailed();
        }
    }

    /**
     * Ad-targeting data is fetched from the signed-in client only while gender or birthday is
     * still unknown. requestBannerAd runs again whenever one of them became known by this call.
     */
    @Override
    public void onSignInSucceeded() {
        if (mGooglePlusListener != null) {
            mGooglePlusListener.onSignInSucceeded();
        }

        PersonData personData = PersonData.getInstance(getApplicationContext());
        boolean hadKnownGender = personData.hasKnownGender();
        boolean hadKnownBirthday = personData.hasKnownBirthday();
        if (hadKnownGender && hadKnownBirthday) {
            Log.d(TAG, "onSignInSucceeded, already had gender");
        } else {
            // try extracting gender and birthday now
            personData.setAdTargeting(getApiClient());
            if (!hadKnownGender && personData.hasKnownGender()) {
                Log.d(TAG, "onSignInSucceeded, haven't had gender before, but now have");

                requestBannerAd();
            }
            if (!hadKnownBirthday && personData.hasKnownBirthday()) {
                Log.d(TAG, "onSignInSucceeded, haven't had birthday before, but now have");

                requestBannerAd();
            }
            Log.d(TAG, "onSignInSucceeded, haven't had gender before, and don't have now");
        }
    }

    /**
     * Debug builds always report signed in and skip the real sign-in flow below.
     */
    public boolean isSignedIn() {
        return Consts.DEBUG || super.isSignedIn();
    }

    public void beginUserInitiatedSignIn() {
        if (!Consts.DEBUG) {
            super.beginUserInitiatedSignIn();
        }
    }

    public void signOut() {
        super.signOut();
    }

    public GoogleApiClient getGoogleApiClient() {
        return super.getApiClient();
    }

    public void setGooglePlusListener(GooglePlusListener googlePlusListener) {
        mGooglePlusListener = googlePlusListener;
    }

    /**
     * Created in onCreate and disposed in onDestroy; other callers null-check it.
     */
    private IabHelper mHelper;
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                Log.w(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            Purchase premiumPurchase = inventory.getPurchase("by.briretor.kingsquare.premium");
            boolean mIsPremium = (premiumPurchase != null);

            Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
            if (mIsPremium) {
                Settings settings = Settings.getInstance(getApplicationContext());
                if (!settings.isFullVersionUnlocked()) {
                    unlock();
                }
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                Log.w(TAG, "Error purchasing: " + result);
                return;
            }
            Log.d(TAG, "Purchase successful.");

            if (purchase.getSku().equals("by.briretor.kingsquare.premium")) {
                Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
                unlock();
                Toast.makeText(getApplicationContext(), R.string.ads_thank_you, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Example: after a show at 100000 ms, a call at 130000 is 30000 ms later and too early, while
     * a call at 146000 is 46000 ms later and may show. The timestamp only moves when
     * showInterstitialAd reports a show, so a failed attempt can be retried immediately.
     */
    public boolean requestInterstitialAd() {
        if (SystemClock.elapsedRealtime() - lastAdShowTime >= TIME_BETWEEN_ADS) {
            boolean shown = showInterstitialAd();
            if (shown) {
                lastAdShowTime = SystemClock.elapsedRealtime();
                Log.d(TAG, "interstitial ad was shown");
                return true;
            } else {
                Log.d(TAG, "interstitial ad requested but failed to show");
                return false;
            }
        } else {
            Log.d(TAG, "interstitial ad not shown: too early");
            return false;
        }
    }

    public StatisticsFacadeWrapper getStatistics() {
        return statistics;
    }

    /**
     * Loads the word data off the UI thread while the splash page is visible, then moves to the
     * menu.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Lower bound on splash time in ms; a 1200 ms load sleeps another 1800 ms.
         */
        private static final int MIN_LOAD_TIME = 3000;



        protected Void doInBackground(Void... params) {
            // Starting from the negated clock and adding the later reading leaves the elapsed load
            // time.
            long time = -SystemClock.elapsedRealtime();
            WordProcessor.getInstance().init(getApplicationContext());
            time += SystemClock.elapsedRealtime();
            // Loads already at or above the minimum, or with a non-positive time, skip the sleep;
            // an interrupted sleep just ends early.
            if (time > 0 && time < MIN_LOAD_TIME) {
                try {
                    Thread.sleep(MIN_LOAD_TIME - time);
                } catch (InterruptedException e) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread; skipped after cancellation or after onDestroy so a destroyed
            // activity's pages are not animated.
            if (!isCancelled() && !destroyed) {
                pageContainer.animateTo(MenuPage.class, PageContainer.Direction.RIGHT);
            }
        }

    }
}

/*
 * Loads an ad banner page for a zone into a WebView, shows it full screen inside a Dialog, and
 * turns the page's link clicks and configured menu actions into Android intents, dialogs or HTTP
 * posts. requestBanner builds the request URL from the zone id, screen size, device, operator,
 * connection type, SDK level and dpi, and showBanner calls it when needed and posts the layout
 * setup to the handler. setConfig stores the parsed JSON and a start time, which onPageFinished
 * reads to show the dialog and build the action menu. hide and dismiss tear the dialog down and
 * set mDestroyed, after which isBannerVisible reports false. hide also reports the shown duration
 * to the banner's stat_url on a background thread.
 */
package com.zalvotix.adv;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvView extends WebView {

	/**
	 * Value of banner.action that makes onPageFinished build the action menu from the config's
	 * params array.
	 */
	public final static String ACTION_MENU = "menu";
	public final static String ACTION_LINK = "link";

	public static final String TAG = "AdvView";

	/**
	 * Sent as the libver query parameter, the seventh argument of the request template.
	 */
	public static final int LIB_VERSION = 6;

	/**
	 * Set by requestBanner only after the zone and connectivity checks pass; showBanner uses it
	 * both to skip a second request and to decide whether to show anything.
	 */
	protected boolean bannerRequested;

	/**
	 * When set, a clicked link is pinged in the background and this URL is opened in its place;
	 * requestBanner clears it for each new banner.
	 */
	protected String mMarketUrl;

	/**
	 * Set by the INTERNAL_LINK action. While true, link clicks are consumed and onPageFinished
	 * skips menu building, and onPageFinished resets it at the end of every page load.
	 */
	protected boolean mInternalUrlRequested = false;

	protected AdvListener mAdvListener;

	/**
	 * Parsed banner config from setConfig. When it is null, isBannerVisible treats the banner as
	 * visible, but onPageFinished neither shows the dialog nor builds a menu.
	 */
	JSONObject mConfig;

	/**
	 * Template taken from banner.stat_url, whose {time} and {end_code} placeholders are filled in
	 * by hide.
	 */
	String mDurationUrl;

	/**
	 * Millisecond timestamp set by setConfig. Zero means the duration was already reported, or
	 * timing never started.
	 */
	long mStartTime;

	/**
	 * Built when the banner action is the menu. The next link click shows it and clears it, so the
	 * click after that opens the URL.
	 */
	AlertDialog mMenuDialog;

	/**
	 * Full-screen dialog holding this view, created by create or initDialog and cleared by dismiss
	 * and hide.
	 */
	Dialog mDialogWrapper = null;

	private String mZoneId;

	/**
	 * Reads zone_id from the layout attributes (the name is matched case-insensitively and the
	 * first match wins), enables JavaScript, DOM storage and plugins for the banner page, exposes
	 * AdvClientAPI to page scripts, caches the operator name and installs the chrome and view
	 * clients.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public AdvView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				if ("zone_id".equalsIgnoreCase(attrs.getAttributeName(i))) {
					mZoneId = attrs.getAttributeValue(i);
					break;
				}
			}
		}
		final WebSettings settings = getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setSavePassword(true);
		settings.setSaveFormData(true);
		settings.setGeolocationEnabled(true);
		settings.setAllowFileAccess(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setPluginsEnabled(true);
        settings.setDomStorageEnabled(true);

		// Page scripts reach the Java object under the global name AdvClientAPI.
		addJavascriptInterface(new AdvClientAPI(this), "AdvClientAPI");
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		this.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
		TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		mOperatorName = tm.getNetworkOperatorName();
		// A null or blank operator name becomes "none", so the operator query parameter is not
		// left empty.
		mOperatorName = ((mOperatorName == null) || (mOperatorName.trim().length() == 0)) ? "none" : mOperatorName;

		// Handles full-screen video: the custom view replaces the banner while it plays, and the
		// banner comes back when it is hidden.
		this.setWebChromeClient(new WebChromeClient() {

			private CustomViewCallback mCustomViewCallback;

			private FrameLayout mCustomViewContainer;

			private final View mContentView = AdvView.this;

			private VideoView mVideoView;

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				super.onShowCustomView(view, callback);

				// Only a FrameLayout custom view is taken over; any other view leaves the banner
				// visible and the callback is not stored.
				if (view instanceof FrameLayout) {
					mCustomViewContainer = (FrameLayout) view;
					mCustomViewCallback = callback;
					mContentView.setVisibility(View.GONE);
					mCustomViewContainer.setVisibility(View.VISIBLE);

					// A VideoView that has focus starts playing at once.
					if (mCustomViewContainer.getFocusedChild() instanceof VideoView) {
						mVideoView = (VideoView) mCustomViewContainer.getFocusedChild();
						mVideoView.start();
					}
				}
			}

			@Override
			public void onHideCustomView() {
				// Restoring the banner depends on a captured VideoView; if there is none, this
				// call does nothing.
				if (mVideoView != null) {
					mVideoView.setVisibility(View.GONE);
					mCustomViewContainer.removeView(mVideoView);
					mCustomViewContainer.setVisibility(View.GONE);
					mVideoView.stopPlayback();
					mVideoView = null;
					mCustomViewCallback.onCustomViewHidden();
					mContentView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onRequestFocus(WebView view) {
				super.onRequestFocus(view);
			}

			@Override
			public void onCloseWindow(WebView window) {
				// Stops a focused VideoView and removes it and hides its parent before the default
				// close handling runs.
				if (window.getFocusedChild() instanceof VideoView) {
					VideoView v = ((VideoView) window.getFocusedChild());
					v.stopPlayback();
					ViewGroup vp = (ViewGroup) v.getParent();
					v.setVisibility(View.GONE);
					vp.removeView(v);
					vp.setVisibility(View.GONE);
				}
				super.onCloseWindow(window);
			}

		});
		setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.d(TAG, errorCode + " , " + description);
				hide(HIDE_BY_ERROR);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					if (mMarketUrl != null) {
						Log.d(TAG, "Override market url : " + url + " , " + mMarketUrl);
						emptyCallUrl(url);
						url = mMarketUrl;
					}
					if (mAdvListener != null) {
						mAdvListener.onAdClick(url);
					}
					// An internal link is navigated by the page's own script, so the click is
					// consumed without opening anything.
					if (mInternalUrlRequested) {
						return true;
					}


					if (mMenuDialog != null) {
						mMenuDialog.show();
						mMenuDialog = null;
					} else {
						// Hiding first means the duration report carries end code 1 before the
						// external activity starts.
						hide(HIDE_BY_CLICK);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						getContext().startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}

			// Requests the url off the UI thread and ignores the response.
			private void emptyCallUrl(final String url) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							HttpClient client = new DefaultHttpClient();

							HttpParams clParams = client.getParams();
							// Ten-second connect and read timeouts limit how long the background
							// thread can hang; any failure is swallowed.
							HttpConnectionParams.setConnectionTimeout(clParams, 10000);
							HttpConnectionParams.setSoTimeout(clParams, 10000);

							HttpPost post = new HttpPost(url);
							client.execute(post).getEntity().getContent();
						} catch (Exception e) {
						}
					}

				}).start();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (mConfig != null && isBannerVisible()) {
					if (mDialogWrapper == null) {
						initDialog();
					}
					if (AdvView.this.mDialogWrapper != null) {
						AdvView.this.mDialogWrapper.show();
					}
					AdvView.this.setVisibility(View.VISIBLE);
					AdvView.this.requestFocus();
					// The try/catch keeps a page without play_video from raising a script error.
					loadUrl("javascript:try{play_video();}catch(err){}");
				}

				if (mConfig != null && !mInternalUrlRequested && isBannerVisible()) {
					try {
						// If stat_url is missing, getString throws, so mDurationUrl keeps its old
						// value and no menu is built.
						mDurationUrl = mConfig.getJSONObject("banner").getString("stat_url");
						if (mConfig.getJSONObject("banner").getString("action").equals(ACTION_MENU)) {
							// Each entry needs type and caption. A repeated type keeps one map
							// entry holding the later params, while both captions and both list
							// entries remain.
							JSONArray params = mConfig.getJSONArray("params");
							List<String> captions = new ArrayList<String>(params.length());
							mParamValues.clear();
							mMenuItems.clear();
							for (int i = 0; i < params.length(); ++i) {
								final JSONObject actionParams = params.getJSONObject(i);
								final ActionType action = ActionType.parse(actionParams.getString("type"));
								// an action type this version does not know is left out of the menu
								if (action == null) {
									continue;
								}
								mParamValues.put(action, actionParams);
								mMenuItems.add(action);
								captions.add(actionParams.getString("caption"));
							}
							final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							builder.setTitle("Выберите действие").setItems(captions.toArray(new String[] {}), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// picks the menu item at the clicked position
									int pos = 0;
									// mMenuItems and the captions are filled in the same order, so
									// position matches the index. For which = 2, pos becomes 1, 2,
									// 3 and stops at the third item.
									for (ActionType type : mMenuItems) {
										if (++pos > which) {
											AdvView.this.doAction(type, (JSONObject) mParamValues.get(type));
											// After an ordinary action the banner is removed from
											// view; an internal link keeps it because the new
											// content loads inside it.
											if (!mInternalUrlRequested) {
												AdvView.this.setVisibility(View.GONE);
											}
											break;
										}
									}
								}

							});

							mMenuDialog = builder.create();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Reset after each load, so only the load that follows INTERNAL_LINK is treated as
				// internal.
				mInternalUrlRequested = false;
			}

		});

	}

	public AdvView(Context context) {
		this(context, null);
	}

	/**
	 * A zone id must be present, whether from this setter, the layout attribute or create, or
	 * requestBanner returns false.
	 */
	public void setZoneId(String zoneId) {
		mZoneId = zoneId;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	/**
	 * Returns false without loading when there is no zone id or no connection. Otherwise it clears
	 * the market URL, marks the banner requested and loads the filled template; a 720x1280
	 * display, for example, gives res=720x1280.
	 */
	public boolean requestBanner() {
		if (mZoneId == null || !isOnline()) {
			return false;
		}
		mMarketUrl = null;
		String url = "";
		bannerRequested = true;
		WindowManager wm =
				(WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		ConnectionState conState = getConnectionState();
		// The enum name in lower case, such as "wifi" or "wwan", becomes the ct parameter.
		String connected = conState.name().toLowerCase(Locale.ENGLISH);
		int x = wm.getDefaultDisplay().getWidth();
		int y = wm.getDefaultDisplay().getHeight();
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		try {
			url = String.format(mAdvUrlTemplate, mZoneId, x, y,
					URLEncoder.encode(Build.MANUFACTURER, "UTF-8"),
					URLEncoder.encode(Build.MODEL, "UTF-8"), URLEncoder.encode(mOperatorName, "UTF-8"),
					LIB_VERSION, connected,
					Build.VERSION.SDK_INT, metrics.densityDpi);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Loading url: " + url);
		super.loadUrl(url);
		return true;
	}

	/**
	 * If requesting fails because there is no zone or no connection, bannerRequested stays false
	 * and nothing is posted. The posted step creates the dialog and sizes the view to the display
	 * but does not show it; onPageFinished does that.
	 */
	public void showBanner() {
		if (!bannerRequested) {
			Log.d(TAG, "Request Banner");
			requestBanner();
		}
		if (bannerRequested) {
			Log.d(TAG, "Banner requested");
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					WindowManager wm =
							(WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
					int x = wm.getDefaultDisplay().getWidth();
					int y = wm.getDefaultDisplay().getHeight();
					Log.d(TAG, "Show Banner: " + x + "x" + y);
					if (mDialogWrapper == null) {
						initDialog();
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(x, y);
						params.leftMargin = 0;
						params.rightMargin = 0;
						setLayoutParams(params);
					}
					if (mAdvListener != null) {
						mAdvListener.onDisplayAd();
					}
				}

			});
		}
	}

	/**
	 * Closes the dialog without reporting a duration and marks the view destroyed, so later page
	 * loads do not show it again.
	 */
	public void dismiss() {
		try {
			if (AdvView.this.mDialogWrapper != null) {
				AdvView.this.mDialogWrapper.dismiss();
				mDialogWrapper = null;
			}
			mDestroyed = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hide(final int endCode) {

		// Reports only when a stat URL is known, timing has started and the view is not destroyed.
		// For example, with a start at 1000 ms and a hide at 8500 ms, the duration is 7500 ms and
		// {time} becomes 7 through integer division.
		if (mDurationUrl != null && mStartTime != 0 && isBannerVisible()) {
			// taken on the calling thread, so a second hide finds it cleared
			final long duration = (System.currentTimeMillis() - mStartTime);
			mStartTime = 0;
			new Thread(new Runnable() {

				@Override
				public void run() {
					HttpClient httpclient = new DefaultHttpClient();
					String urlString =
							mDurationUrl.replace("{time}", (duration / 1000) + "").replace("{end_code}",
									endCode + "");
					Log.d(TAG, "Send notify: " + urlString);
					HttpGet get = new HttpGet(urlString);
					try {
						httpclient.execute(get);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}).start();
		}

		// View and dialog changes go through the handler, so they run on its thread whichever
		// thread calls hide.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				setVisibility(View.GONE);
				try {
					if (AdvView.this.mDialogWrapper != null) {
						AdvView.this.mDialogWrapper.dismiss();
						mDialogWrapper = null;
					}
					mDestroyed = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.d(TAG, "Hide banner");
			}

		});
	}

	/**
	 * Bound to the looper of the thread that constructs the view.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Returns false once destroyed, and true with no config or no banner object; otherwise it is
	 * false only when banner.hidden is true.
	 */
	final boolean isBannerVisible() {
		if (mDestroyed) return false;
		if (mConfig == null)
			return true;
		try {

			return !mConfig.getJSONObject("banner").optBoolean("hidden", false);
		} catch (JSONException e) {
			return true;
		}

	}

	public void setMarketUrl(String marketUrl) {
		mMarketUrl = marketUrl;
	}

	public void setAdvListener(AdvListener advListener) {
		mAdvListener = advListener;
	}

	/**
	 * The timer restarts even when parsing fails.
	 */
	public void setConfig(String cfg) {
		mStartTime = System.currentTimeMillis();
		try {
			mConfig = new JSONObject(cfg);
		} catch (JSONException e) {
			// the previous banner's settings do not apply to this one
			mConfig = null;
			Log.w(TAG, "malformed config: " + cfg);
		}
	}

	/**
	 * Because the wrapper is set here, a later initDialog does nothing and showBanner skips its
	 * layout setup.
	 */
	public static AdvView create(Context context, String mZoneId) {
		AdvView adv = new AdvView(context);
		adv.mZoneId = mZoneId;
		Dialog d = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		d.setContentView(adv);
		adv.mDialogWrapper = d;
		return adv;
	}

	public enum ErrorCode {
		NO_FILL, NETWORK_ERROR
	}

	public enum ActionType {
		EXTERNAL_LINK("external_link"), CALL("call"), MAP("map"), SENDMAIL("sendmail"), FORM("form"), INTERNAL_LINK(
				"internal_link"),;

		ActionType(String type) {
			this.type = type;
		}

		/**
		 * Matches the config's type string exactly; an unknown or null string gives null.
		 */
		public static ActionType parse(String type) {
			for (ActionType val : values()) {
				if (val.type.equals(type))
					return val;
			}
			return null;
		}

		public final String getType() {
			return type;
		}

		private String type;
	}

	public enum ConnectionState {
		NOT_CONNECTED, WWAN,

		WIFI
	}

	/**
	 * Raw map from action type to its JSON params, rebuilt together with mMenuItems, which keeps
	 * the display order, each time a menu is built.
	 */
	EnumMap mParamValues = new EnumMap(ActionType.class);

	List<ActionType> mMenuItems = new ArrayList<ActionType>();

	/**
	 * Dispatches one configured action. A missing required key throws JSONException, which is
	 * logged, and the action is skipped.
	 */
	protected void doAction(ActionType action, final JSONObject actionParams) {
		try {
			switch (action) {
			case CALL: {
				String tel = "tel:" + actionParams.getString("number");
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(tel));
				getContext().startActivity(intent);
				break;

			}
			case EXTERNAL_LINK: {
				Intent intent = new Intent(Intent.ACTION_VIEW);

				final String url = actionParams.getString("url");
				intent.setData(Uri.parse((url.startsWith("http:") || url.startsWith("https:")) ? url : "http:" + url));
				getContext().startActivity(intent);
				break;
			}
			case MAP: {
				final float lat = (float) actionParams.getDouble("lat");
				final float lon = (float) actionParams.getDouble("lon");
				String query = actionParams.optString("label", "");
				// Zoom defaults to 16, and Locale.ENGLISH keeps a dot as the decimal separator.
				// With lat 10.5 and lon 20.25 and no label, this gives
				// "geo:10.500000,20.250000?z=16"; with the label "Office" it appends
				// "&q=10.500000,20.250000 (Office)".
				String mapString = "geo:%f,%f?z=%d" + ((query.trim().length() == 0) ? "" :

				"&q=%f,%f (%s)");

				if (query.trim().length() == 0) {
					mapString = String.format(Locale.ENGLISH, mapString, lat, lon, actionParams
							.optInt("zoom", 16));
				} else {
					mapString =
							String.format(Locale.ENGLISH, mapString, lat, lon, actionParams.optInt("zoom", 16),
									lat, lon, query);
				}

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapString));
				getContext().startActivity(intent);
				break;
			}
			case FORM: {
				final String buttonSend = actionParams.getString("button_send");
				final String buttonCancel = actionParams.getString("button_cancel");
				final String actionUrl = actionParams.getString("action");
				final JSONArray fields = actionParams.getJSONArray("fields");

				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

				LinearLayout mainLayout = new LinearLayout(getContext());
				mainLayout.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams layParams =
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				// Only fields of type text get an input view, tagged with the field name so the
				// send handler can find it.
				for (int i = 0; i < fields.length(); ++i) {
					JSONObject field = fields.getJSONObject(i);
					if (field.getString("type").equals("text")) {
						EditText text = new EditText(getContext());
						text.setHint(field.optString("hint", ""));
						text.setTag(field.getString("name"));
						mainLayout.addView(text, layParams);
					}
				}

				builder.setView(mainLayout).setPositiveButton(buttonSend, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, int which) {
						new Thread(new Runnable() {

							@Override
							public void run() {
								// Values are found by tag in the dialog's decor view. Hidden
								// fields send their configured value, and any field without a
								// matching view sends an empty string.
								View root = ((AlertDialog) dialog).getWindow().getDecorView();
								HttpClient httpclient = new DefaultHttpClient();
								HttpPost httpPost = new HttpPost(actionUrl);
								List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
								try {
									for (int i = 0; i < fields.length(); ++i) {
										JSONObject field = fields.getJSONObject(i);
										final String fieldName = field.getString("name");

										String fieldValue = "";

										if (field.getString("type").equals("hidden")) {
											fieldValue = field.getString("value");
										} else {
											View fieldView = root.findViewWithTag(fieldName);
											if (fieldView != null)
												fieldValue = ((EditText) fieldView).getText().toString();
										}
										requestParams.add(new BasicNameValuePair(fieldName, fieldValue));
									}
									httpPost.setEntity(new UrlEncodedFormEntity(requestParams));
									httpclient.execute(httpPost);
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								} catch (ClientProtocolException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

						}).start();
					}

				});
				// Cancel closes the dialog without sending a request.
				builder.setNegativeButton(buttonCancel, null);
				builder.create().show();
				break;
			}

			case SENDMAIL: {
				Intent i = new Intent(Intent.ACTION_SEND);
				// rcpt and subject are required and text is optional; the intent goes through a
				// chooser.
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { actionParams.getString("rcpt") });
				i.putExtra(Intent.EXTRA_SUBJECT, actionParams.getString("subject"));
				i.putExtra(Intent.EXTRA_TEXT, actionParams.optString("text", ""));
				i.setType("message/rfc822");
				getContext().startActivity(
						Intent.createChooser(i, "Отправьте письмо с помощью..."));

				break;
			}
			case INTERNAL_LINK: {
				final String url = actionParams.getString("url");
				// The flag is set before the script runs, so the navigation it causes is treated
				// as internal. The URL is normalized as for external links.
				mInternalUrlRequested = true;
				loadUrl("javascript:try{internal_link('" +
						((url.startsWith("http:") || url.startsWith("https:")) ? url : "http:" + url) + "')}catch(err){}"
				);
				break;
			}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps this view in a full-screen dialog only once; on failure the error is logged and the
	 * wrapper stays null.
	 */
	final void initDialog() {
		if (mDialogWrapper == null) {
			try {
				Dialog d =
						new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				d.setContentView(this);
				this.mDialogWrapper = d;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Проверяет состояние доступности интернета
	 *
	 * @return true / false
	 */
	private boolean isOnline() {
		return !getConnectionState().equals(ConnectionState.NOT_CONNECTED);
	}

	/**
	 * A connected Wi-Fi network maps to WIFI, any other connected type to WWAN, and no network or
	 * a disconnected one to NOT_CONNECTED.
	 */
	private ConnectionState getConnectionState() {
		ConnectivityManager cm =
				(ConnectivityManager) getContext()
						.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		ConnectionState connected;
		if (netInfo != null && netInfo.isConnected()) {
			switch (netInfo.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				connected = ConnectionState.WIFI;
				break;
			default:
				connected = ConnectionState.WWAN;
				break;
			}
		} else {
			Log.i(TAG, "Connection not available");
			connected = ConnectionState.NOT_CONNECTED;
		}
		return connected;
	}

	/**
	 * End codes substituted for {end_code}; this class itself passes HIDE_BY_CLICK and
	 * HIDE_BY_ERROR.
	 */
	public static final int HIDE_BY_USER = 0;

	public static final int HIDE_BY_CLICK = 1;

	public static final int HIDE_BY_TIMEOUT = 2;

	public static final int HIDE_BY_ERROR = 3;

	private String mOperatorName;

	/**
	 * Positional arguments in order: zone, width, height, brand, model, operator, library version,
	 * connection type, SDK level, dpi.
	 */
	private static final String mAdvUrlTemplate = "http://banner.adserver.example/?app_id=%1$s&locale=RU&res=%2$dx%3$d&devicebrand=%4$s&devicemodel=%5$s&operator=%6$s&libver=%7$d&ct=%8$s&osversion=%9$d&dpi=%10$d";

	/**
	 * Set by dismiss and hide and not reset anywhere in this class, so once hidden the view
	 * reports invisible for any later page.
	 */
	boolean mDestroyed = false;
}

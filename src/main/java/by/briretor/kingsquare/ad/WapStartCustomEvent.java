/*
 * Plugs a Plus1 banner into AdMob custom-event mediation. requestBannerAd builds a banner view and
 * a Plus1BannerAsker, configures them from a JSON server parameter with lat, lon and ref keys, and
 * reports the view to the mediation listener at once. When the hosting activity is Main, the asker
 * is also registered with it and the activity is held through a weak reference. destroy uses that
 * reference to unregister the asker, after pausing it and telling it to remove banners. destroy
 * expects requestBannerAd to have run first; otherwise its pause step fails inside the try and is
 * only logged.
 */
package by.briretor.kingsquare.ad;

import android.app.Activity;
import android.location.Location;
import android.text.TextUtils;

import by.briretor.kingsquare.Logger;
import by.briretor.kingsquare.Main;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import ru.wapstart.plus1.sdk.Plus1BannerAsker;
import ru.wapstart.plus1.sdk.Plus1BannerRequest;
import ru.wapstart.plus1.sdk.Plus1BannerView;

public class WapStartCustomEvent implements CustomEventBanner
{
  static final String logTag = WapStartCustomEvent.class.getSimpleName();
  /**
   * Created per request in requestBannerAd and read by destroy; stays null if setup fails before
   * the asker is built.
   */
  private Plus1BannerAsker asker;
  /**
   * Weak so this event never keeps the activity alive; set only when the activity is a Main.
   */
  private WeakReference activityRef;

  @Override
  public void destroy()
  {
    Logger.debug(logTag, "destroy");
    try
    {
      // Banners are set to be removed on pause before pausing, so this pause also clears the shown
      // banner; a null asker throws here and the catch absorbs it.
      asker.setRemoveBannersOnPause(true);
      asker.onPause();
    }
    catch(Exception e) { Logger.debug(logTag, "can't pause asker", e); }
    if(activityRef != null)
    {
      // The activity may already have been collected, in which case nothing is unregistered.
      Main activity = (Main) activityRef.get();
      if(activity != null) activity.removeAsker(asker);
    }
  }


  /**
   * Fallback used whenever serverParameter lacks a usable lat/lon pair; a fresh object is returned
   * on each call.
   */
  private static Location defaultLocation()
  {
    Location result = new Location("");
    result.setLatitude(55.75);
    result.setLongitude(37.6167);
    return result;
  }


  /**
   * Reads lat and lon from a JSON object such as {"lat":10.5,"lon":20.25}. Empty input, malformed
   * JSON, or either key missing or non-numeric each yield defaultLocation, so the result is never
   * null. Both keys must be present for a custom location.
   */
  private static Location parseLocation(String extra)
  {
    if(TextUtils.isEmpty(extra))
    {
      Logger.debug(logTag, "no extra, default location");
      return defaultLocation();
    }

    JSONObject extraJson = null;
    try
    {
      extraJson = new JSONObject(extra);
    }
    catch(JSONException e)
    {
      Logger.warn(logTag, "extra is not json, default location", e);
      return defaultLocation();
    }

    double lat = 0, lon = 0;
    try
    {
      lat = extraJson.getDouble("lat");
    }
    catch(JSONException e)
    {
      Logger.warn(logTag, "extra has no latitude: " + extra);
      return defaultLocation();
    }

    try
    {
      lon = extraJson.getDouble("lon");
    }
    catch(JSONException e)
    {
      Logger.warn(logTag, "extra has no longitude: " + extra);
      return defaultLocation();
    }

    Location result = new Location("");
    result.setLatitude(lat);
    result.setLongitude(lon);
    Logger.debug(logTag, "custom location: " + lat + ", " + lon);

    return result;
  }


  /**
   * Reads ref from the same JSON string as parseLocation, so {"ref":60} gives 60. Empty input,
   * malformed JSON or a missing ref all give 30, whether or not lat and lon parsed.
   */
  private static int parseRefreshDelay(String extra)
  {
    if(TextUtils.isEmpty(extra))
    {
      Logger.debug(logTag, "no extra, default refresh delay");
      return 30;
    }

    JSONObject extraJson = null;
    try
    {
      extraJson = new JSONObject(extra);
    }
    catch(JSONException e)
    {
      Logger.warn(logTag, "extra is not json, default refresh delay", e);
      return 30;
    }

    int delay = 30;
    try
    {
      delay = extraJson.getInt("ref");
    }
    catch(JSONException e)
    {
      Logger.warn(logTag, "extra has no refresh delay: " + extra);
      return 30;
    }
    Logger.debug(logTag, "custom refresh delay: " + delay);

    return delay;
  }


  @Override
  public void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label,
                              String serverParameter, AdSize adSize, MediationAdRequest ad, Object customEventExtra)
  {
    Logger.debug(logTag, "requestBannerAd");
    try
    {
      Plus1BannerView view = new Plus1BannerView(activity);
      view.addListener(new WapStartBannerListener(this, listener));
      // One serverParameter string drives both the location and the refresh delay.
      Location loc = parseLocation(serverParameter);
      asker = new Plus1BannerAsker(
              new Plus1BannerRequest().
                      setApplicationId(9939).
                      setAge(22).
                      setGender(Gender.DEFAULT).
                      setLocation(loc),
              view);
      asker.disableAutoDetectLocation();
      int refreshDelay = parseRefreshDelay(serverParameter);
      asker.setRefreshDelay(refreshDelay);
      // Both steps need a Main; for any other activity the asker is not registered and destroy has
      // nothing to unregister.
      if(activity instanceof Main) activityRef = new WeakReference<Main>((Main) activity);
      if(activity instanceof Main) ((Main)activity).addAsker(asker);
      asker.setDownloadListener(new WapStartDownloadListener(this, activity, listener));
      // The asker is resumed before the first refresh is requested, matching the pause that
      // destroy performs.
      asker.onResume();
      asker.refreshBanner();
      // The view goes to mediation right after the refresh is requested, before any banner content
      // arrives; download events are handled by WapStartDownloadListener.
      listener.onReceivedAd(view);
    }
    catch(Exception e)
    {
      // Any exception during setup is reported as a failed ad instead of propagating to the
      // mediation layer; asker may already be set from the partial run.
      listener.onFailedToReceiveAd();
      Logger.debug(logTag, "error while creating wapstart request", e);
    }
  }

}

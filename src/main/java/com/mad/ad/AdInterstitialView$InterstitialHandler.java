package com.mad.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import unnamed.BannerResponse;

/**
 * Gets loader results on its looper thread. The context is held weakly, so the handler does not
 * keep it from being collected.
 */
final class AdInterstitialView$InterstitialHandler extends Handler {

    private WeakReference<Context> contextRef;
    private String spaceId;
    private BannerResponse banner;
    private AdInterstitialView owner;
    Boolean useInternalBrowser = true;
    AdInterstitialView$AdInterstitialListener listener;

    protected AdInterstitialView$InterstitialHandler(AdInterstitialView owner, Context context, String spaceId, AdInterstitialView$AdInterstitialListener listener) {
        this.owner = owner;
        this.spaceId = spaceId;
        this.contextRef = new WeakReference<Context>(context);
        this.listener = listener;
    }

    @Override
    public final void handleMessage(Message message) {
        Bundle data = message.getData();
        switch(message.what) {
            // Stores the response. With a listener it reports OK, then onReady, and waits for
            // showBanner. Without one it opens the activity immediately.
            case 1000:
                if(data != null) {
                    this.banner = (BannerResponse)data.get("data");
                    if(this.listener != null) {
                        this.listener.onGetResponse(AdResponseStatus.RESPONSE_OK);
                        this.listener.onReady();
                    } else {
                        this.startInterstitialActivity();
                    }
                }
                break;
            // Only reported to the listener. A banner stored by an earlier load is kept, so
            // showBanner can still show it.
            case 1001:
                if(this.listener != null) {
                    this.listener.onGetResponse(AdResponseStatus.RESPONSE_ERROR);
                }
        }

    }

    final void startInterstitialActivity() {
        // The intent sets no new-task flag, so the context must be one that can start an activity
        // without it.
        if(this.banner != null && this.contextRef.get() != null) {
            Intent intent = new Intent((Context)this.contextRef.get(), InterstitialActivity.class);
            intent.putExtra("banner_to_load", this.banner);
            intent.putExtra("space_id", this.spaceId);
            intent.putExtra("browser", this.useInternalBrowser);
            // Read at launch time, so a delay set after loading still applies.
            intent.putExtra("delay", this.owner.closeButtonDelay);
            ((Context)this.contextRef.get()).startActivity(intent);
        }
    }

    private void setListener(AdInterstitialView$AdInterstitialListener listener) {
        this.listener = listener;
    }

    void clearListener() {
        if(this.listener != null) {
            this.listener = null;
        }
    }
}

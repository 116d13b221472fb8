package com.mad.ad;

import android.os.Handler;
import android.os.Message;

/**
 * Runs on the looper of the thread that created the layout. what 1 passes a request to the current
 * ad view; what 2 builds a new ad view from the "url" extra.
 */
final class AdFloatingLayout$BannerHandler extends Handler {

    AdFloatingLayout$BannerHandler(AdFloatingLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void handleMessage(Message message) {
        if(message.what == 1) {
            // The request is dropped if no AdStaticView exists yet.
            AdRequest request = (AdRequest)message.getData().getSerializable("request");
            AdStaticView view = this.layout.getAdStaticView();
            if(view != null) {
                view.showBanners(request);
            }
        }

        if(message.what == 2) {
            String url = message.getData().getString("url");
            if(url == null) {
                this.layout.adView = new AdStaticView(this.layout.getContext(), this.layout.size, this.layout.partnerId, this.layout.spaceId);
            } else {
                this.layout.adView = new AdStaticView(this.layout.getContext(), this.layout.size, this.layout.partnerId, this.layout.spaceId, "", url, true);
            }

            // The id must be set before createWrapperLayout, because close-button placement
            // anchors on 1000001.
            this.layout.registerScrollHandler();
            this.layout.adView.setId(1000001);
            this.layout.createWrapperLayout();
        }

    }

    private AdFloatingLayout layout;
}

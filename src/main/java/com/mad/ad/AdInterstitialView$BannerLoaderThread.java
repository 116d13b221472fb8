package com.mad.ad;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import unnamed.BannerRequester;
import unnamed.BannerResponse;

final class AdInterstitialView$BannerLoaderThread extends Thread {

    private Handler handler;
    private BannerRequester requester;
    public AdInterstitialView$BannerLoaderThread(Handler handler, BannerRequester requester) {
        this.handler = handler;
        this.requester = requester;
    }

    /**
     * Blocking load, off the handler's thread. Only a response with non-empty content counts as
     * success and is sent as 1000 under "data". Null, null content or empty content all send 1001.
     */
    @Override
    public final void run() {
        BannerResponse response = this.requester.load();
        if(response != null && response.getContent() != null && !response.getContent().isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", response);
            Message mess = new Message();
            mess.setData(bundle);
            mess.what = 1000;
            this.handler.sendMessage(mess);
        } else {
            this.handler.sendEmptyMessage(1001);
        }

    }
}

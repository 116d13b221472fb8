/*
 * Plays one media item described by the launching intent's extras. onCreate installs an empty
 * RelativeLayout, maps the "action" extra to an ActionType, and for PLAY_VIDEO or PLAY_AUDIO
 * builds a MediaPlayerView from the parcelled player properties, optional dimensions and URL. A
 * missing extra or an unknown action finishes the activity. Created players are kept by action so
 * onStop can pause them.
 */
package com.mad.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import unnamed.MediaPlayerView;

public class OrmmaActionHandler extends Activity {
    private RelativeLayout layout;
    /**
     * Raw map from ActionType to the player created for it, so there is one entry per action.
     */
    private Map playerViews = new HashMap();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle extras = getIntent().getExtras();
        layout = new RelativeLayout(this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // The content view is installed before any extra is checked, so createPlayer can always
        // add to layout.
        setContentView(layout);
        if (extras == null) {
            finish();
            return;
        }
        String actionName = extras.getString("action");
        if (actionName == null) {
            finish();
            return;
        }
        ActionType action;
        try {
            // valueOf throws IllegalArgumentException for a name that is not an ActionType
            // constant, and that case finishes like a missing extra.
            action = ActionType.valueOf(actionName);
        } catch (IllegalArgumentException e) {
            finish();
            return;
        }
        switch (action) {
            case PLAY_VIDEO:
                MediaPlayerView videoPlayer = createPlayer(extras, ActionType.PLAY_VIDEO);
                // createPlayer returns null after calling finish(), in which case nothing is
                // played.
                if (videoPlayer != null) {
                    videoPlayer.playVideo();
                    return;
                }
                return;
            case PLAY_AUDIO:
                MediaPlayerView audioPlayer = createPlayer(extras, ActionType.PLAY_AUDIO);
                if (audioPlayer != null) {
                    audioPlayer.playAudio();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Returns null after calling finish() when player_properties or expand_url is missing, while
     * expand_dimensions is optional. Otherwise the player is loaded with the URL, laid out, added
     * to the layout, recorded under action and given a PlayerListener bound to this activity.
     */
    private MediaPlayerView createPlayer(Bundle bundle, ActionType action) {
        MediaPlayerView mediaPlayerView = null;
        OrmmaController$PlayerProperties playerProperties = (OrmmaController$PlayerProperties) bundle.getParcelable("player_properties");
        OrmmaController$Dimensions dimensions = (OrmmaController$Dimensions) bundle.getParcelable("expand_dimensions");
        if (playerProperties == null) {
            finish();
        } else {
            String url = bundle.getString("expand_url");
            if (url == null) {
                finish();
            } else {
                mediaPlayerView = new MediaPlayerView(this);
                mediaPlayerView.load(playerProperties, url);
                RelativeLayout.LayoutParams layoutParams;
                if (dimensions == null) {
                    // With no dimensions the player fills the screen and is centred.
                    layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                } else {
                    // Width and height size the view, and top and left become margins, so its
                    // top-left corner sits at (left, top).
                    layoutParams = new RelativeLayout.LayoutParams(dimensions.width, dimensions.height);
                    layoutParams.topMargin = dimensions.top;
                    layoutParams.leftMargin = dimensions.left;
                }
                mediaPlayerView.setLayoutParams(layoutParams);
                layout.addView(mediaPlayerView);
                playerViews.put(action, mediaPlayerView);
                mediaPlayerView.setPlayerListener(new PlayerListener(this));
            }
        }

        return mediaPlayerView;
    }

    @Override
    protected void onStop() {
        // Only video and audio players are paused; the default branch leaves any other key
        // untouched.
        for (Map.Entry entry : (Set<Map.Entry>) playerViews.entrySet()) {
            switch ((ActionType) entry.getKey()) {
                case PLAY_VIDEO:
                case PLAY_AUDIO:
                    ((MediaPlayerView) entry.getValue()).pause();
                    break;
                default:
                    break;
            }
        }
        super.onStop();
    }
}

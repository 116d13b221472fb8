/*
 * Holds playback options for the media player. The no-argument constructor sets defaults and
 * configure overwrites them for a given size mode and exit mode. The parcel constructor restores
 * the fields through the reflective base class.
 */
package com.mad.view;

import android.os.Parcel;
import android.os.Parcelable;

public class OrmmaController$PlayerProperties extends OrmmaController$ReflectedParcelable {
    public boolean autoPlay;
    public boolean showControls;
    public boolean inline;
    public boolean looping;
    public String exitMode;
    public String sizeMode;
    public boolean muted;

    public OrmmaController$PlayerProperties(Parcel parcel) {
        super(parcel);
    }

    public final void configure(String sizeMode, String exitMode) {
        this.showControls = true;
        this.autoPlay = true;
        this.looping = false;
        this.inline = false;
        this.sizeMode = sizeMode;
        this.exitMode = exitMode;
        this.muted = false;
    }

    public final boolean isShowControls() {
        return this.showControls;
    }

    public final boolean isAutoPlay() {
        return this.autoPlay;
    }

    public final boolean isLooping() {
        return this.looping;
    }

    public final boolean isInline() {
        return this.inline;
    }

    /**
     * Both string checks ignore case, so "EXIT" or "FullScreen" also match; exitMode and sizeMode
     * must be non-null here.
     */
    public final boolean isExitMode() {
        return this.exitMode.equalsIgnoreCase("exit");
    }

    public final boolean isFullscreen() {
        return this.sizeMode.equalsIgnoreCase("fullscreen");
    }

    public OrmmaController$PlayerProperties() {
        autoPlay = true;
        showControls = true;
        inline = false;
        looping = false;
        exitMode = "normal";
        sizeMode = "normal";
        muted = false;
    }

    /**
     * getDeclaredFields also returns this static field, and the base class skips it because its
     * value is a Creator.
     */
    public static final Parcelable.Creator CREATOR = new PropertiesCreator();
}

/*
 * Loads typefaces from the app's assets and caches each one in a static map, so every asset file
 * is read at most once per process while loading works. applyFont looks up several views under a
 * parent by id and gives them all the same typeface. The one-argument getTypeface is shorthand for
 * VESNA.
 */
package by.briretor.kingsquare.font;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FontManager {

    /**
     * Shared by all callers with no locking. Entries are added only after a successful asset load,
     * so a failed font is never cached.
     */
    private static final Map<Font, Typeface> map = new HashMap<Font, Typeface>();
    private static final String FONT_PATH_SEGOE = "font/segoe_print.ttf";
    private static final String FONT_PATH_VESNA = "font/vesna_regular.ttf";

    public static Typeface getTypeface(Context ctx) {
        return getTypeface(Font.VESNA, ctx);
    }

    public static enum Font {
        SEGOE, VESNA
    }

    /**
     * Each id must name a TextView inside parent. An id that isn't found gives null from
     * findViewById, and a view of another type fails the cast.
     */
    public static void applyFont(Font type, ViewGroup parent, int... ids) {
        Typeface typeface = getTypeface(type, parent.getContext());

        for (int id : ids) {
            TextView text = (TextView) parent.findViewById(id);
            text.setTypeface(typeface);
        }
    }

    public static Typeface getTypeface(Font type, Context ctx) {
        Typeface typeface = map.get(type);
        if (typeface == null) {
            String path = getPath(type);

            try {
                typeface = Typeface.createFromAsset(ctx.getResources().getAssets(), path);
            } catch (Exception e) {
                // This returns before map.put, so a font asset that fails to load is tried again
                // on every later call. Meanwhile callers get an italic default typeface.
                return Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
            }
            map.put(type, typeface);
        }

        return typeface;
    }

    /**
     * Maps each Font to its asset path. The default branch also gives the VESNA path.
     */
    private static String getPath(Font type) {
        String path;
        switch (type) {
            case SEGOE:
                path = FONT_PATH_SEGOE;
                break;
            case VESNA:
                path = FONT_PATH_VESNA;
                break;
            default:
                path = FONT_PATH_VESNA;
                break;
        }
        return path;
    }

}

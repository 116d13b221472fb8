package by.briretor.kingsquare;

import android.content.res.Resources;
import android.graphics.Paint;

/**
 * Paint for the lines of the squared-paper background.
 */
public class GridPaint extends Paint {

    public GridPaint(Resources res) {
        setColor(res.getColor(R.color.grid_color));
        setAntiAlias(true);
        setStrokeWidth(2);
        setStyle(Paint.Style.FILL);
    }
}

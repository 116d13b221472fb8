/*
 * Inverts a view's on-screen colors by drawing it through a hardware layer whose Paint carries a
 * color matrix filter. inverseColors is the entry point: it switches the layer on or off. When
 * inverting, it makes the filter take effect by whatever method the API level allows, down to
 * reflection into View internals on API 16.
 */
package by.briretor.kingsquare.util;

import android.annotation.SuppressLint;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtil {
	private static final Paint sPaint;

	static {
		sPaint = new Paint();
		// Each color channel becomes alpha minus itself plus one, with alpha unchanged; for an
		// opaque pixel, 0 becomes 255 after clamping and 255 becomes 1.
		ColorMatrix cm = new ColorMatrix(new float[] {
			-1, 0, 0, 1, 1,
			0, -1, 0, 1, 1,
			0, 0, -1, 1, 1,
			0, 0, 0, 1, 0});
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
		sPaint.setColorFilter(filter);
		
		prepareLayerHack();
	}

	/**
	 * These have no initializers, so the values set by prepareLayerHack from the static block
	 * above are kept.
	 */
	private static Field sRecreateDisplayList;
	private static Method sGetDisplayList;
	private static boolean sHackReady;
	private static boolean sHackAvailable;
	
	private static void prepareLayerHack() {
		// sHackReady is set even when lookup fails, so reflection is tried once; sHackAvailable is
		// true only if both members were found.
		if (!sHackReady) {
			try {
				sRecreateDisplayList = View.class.getDeclaredField("mRecreateDisplayList");
				sRecreateDisplayList.setAccessible(true);

				sGetDisplayList = View.class.getDeclaredMethod("getDisplayList");
				sGetDisplayList.setAccessible(true);
				sHackAvailable = true;
			} catch (NoSuchFieldException e) {
			} catch (NoSuchMethodException e) {
			}
			
			sHackReady = true;
		}
	}
	/**
	 * A hardware layer is needed for the layer Paint's filter to apply, and turning inversion off
	 * drops the layer, which removes the filter. Up to API 16 the paint is passed in here; later,
	 * setPaint supplies it.
	 */
	@SuppressLint("NewApi")
	private static void manageLayers(View view, boolean inverse) {
		int layerType = inverse ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE;
		if (layerType != view.getLayerType()) {
			view.setLayerType(layerType, Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ? sPaint : null);
		}
	}
	
	public static boolean isInverseSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	
	@SuppressLint("NewApi")
	private static void setPaint(View view, Paint paint) {
		final boolean API_17 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
		final boolean API_16 = Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN;
		
		if (API_17) {
			view.setLayerPaint(sPaint);
		} else {
			if (API_16) {
				if (sHackAvailable) {
					try {
						// Marks the view's display list for recreation and rebuilds it at once;
						// failures are ignored.
						sRecreateDisplayList.setBoolean(view, true);
						sGetDisplayList.invoke(view, (Object[]) null);
					} catch (IllegalArgumentException e) {
					} catch (IllegalAccessException e) {
					} catch (InvocationTargetException e) {
					}
				} else {
					view.invalidate();
				}				
			}
			
			// View bounds are in the parent's coordinates, so that region is invalidated on the
			// parent when there is one.
			if (view.getParent() instanceof View) {
				((View) view.getParent()).postInvalidate(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
			} else {
				view.postInvalidate(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
			}
		}
	}

	public static void inverseColors(View view, boolean inverse) {
		if (isInverseSupported()) {
			manageLayers(view, inverse);
			if (inverse) {
				setPaint(view, sPaint);
			}
		}
	}

}

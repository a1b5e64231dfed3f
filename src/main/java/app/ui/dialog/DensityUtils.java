package app.ui.dialog;

import android.content.Context;
import android.util.DisplayMetrics;

public abstract class DensityUtils {

	// Falls back to densityDpi when xdpi differs from it by more than 10 %
	public static float getDensity(Context context){
		DisplayMetrics dm =  context.getResources().getDisplayMetrics();
		float densityX = dm.xdpi;
		// For example, xdpi 400 against densityDpi 320 gives 0.25, over 0.1, so 320 is used.
		return Math.abs( densityX/dm.densityDpi-1)>0.1 ? dm.densityDpi : densityX;
	}

	public static float dpToPx(Context context,float dp) {
		// 160 dpi is Android's baseline density, where 1 dp equals 1 px.
		float scale = getDensity(context)/160;
		// The result is rounded to whole pixels.
		return (float) Math.round(dp*scale);
	}

	// Returns dp corresponding pixels - e.g. 16pt text size is not 16 pixels
	public static float pxToDp(Context context,float px) {
		float scale = getDensity(context)/160;
		return (float) px/scale;
	}

}

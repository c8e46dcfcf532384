/*
 * ImageView subclass that keeps an overlay paint and lets setAlpha be switched off. On Honeycomb
 * and later the paint gets a DARKEN transfer mode. Its colour can be changed, which invalidates
 * the view, while onDraw defers entirely to ImageView.
 */
package fenrelia.locker.jOS;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import fenrelia.library.tool;
import fenrelia.logger.Log;

/**
 * An ImageView that can be overlayed with a color
 */
public class OverlayableView extends ImageView {
	Paint overlay;
	private static final String TAG = "OverlayableView";
	private Rect area;
	private boolean enableAlpha = true;

	public OverlayableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public OverlayableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OverlayableView(Context context) {
		super(context);
		init();
	}
	
	
	@SuppressLint("NewApi")
	private void init() 
	{
		if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB))
			setLayerType(View.LAYER_TYPE_NONE, null);

		overlay = new Paint (Paint.ANTI_ALIAS_FLAG);
		overlay.setStyle(Paint.Style.FILL);
		overlay.setColor(Color.TRANSPARENT);
		// The overlay starts fully transparent. DARKEN keeps the darker of overlay and destination
		// per channel, and the transfer mode is set only where the API level check passes.
		if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB))
			overlay.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
		area = new Rect();
	}
	
	public void setEnableAlpha(boolean b)
	{
		this.enableAlpha = b;
	}
	
	@SuppressLint("NewApi")
	public void setOverlayColor(int c)
	{
        // Logs the colour as hex, so 0x80000000 logs #80000000, then invalidates so the view
        // redraws.
        Log.d(TAG, "setOverlayColor: #" + Integer.toHexString(c));
		overlay.setColor(c);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas cv)
	{
		super.onDraw(cv);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void setAlpha(float alpha)
	{
		// With alpha disabled the call is logged and dropped, so the view's opacity stays as it
		// was. Below Honeycomb View.setAlpha is unavailable, so the call is logged as ignored.
		if (!enableAlpha)
        {
            Log.w(TAG, "setAlpha disabled!");
        }
		else if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB))
			super.setAlpha(alpha);
		else
            Log.w(TAG, "setAlpha ignored!");
	}
	
}

/*
 * MusicWidget subclass whose constructors and toggleVisibility only pass through to the parent, so
 * it behaves exactly like MusicWidget.
 */
package fenrelia.locker.jOS;

import android.content.Context;
import android.util.AttributeSet;

import fenrelia.locker.MusicWidget;

public class STUMusicWidget extends MusicWidget{
	public STUMusicWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public STUMusicWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public STUMusicWidget(Context context) {
		super(context);
	}

	@Override
	public void toggleVisibility(boolean pVisible) {
		super.toggleVisibility(pVisible);

	}
}

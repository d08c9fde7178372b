/*
 * Video view that keeps the screen on while shown and reports the first touch, trackball movement
 * or non-volume key press to one listener. Volume keys still reach the player, and all other input
 * is consumed.
 */
package global.utility;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {
	public interface AnyEventListener {
		public void onEvent();
	}

	@SuppressWarnings("unused")
	private Point mSize;

	/**
	 * Latches after the first report, so the listener fires at most once for each view.
	 */
	private boolean mEventSent = false;
	private AnyEventListener mAnyEventListener;

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setKeepScreenOn(true);
	}

	/**
	 * Calls the listener without a null check, so setAnyEventListener must come before any user
	 * input.
	 */
	private void onEvent() {
		if (!mEventSent) {
			mAnyEventListener.onEvent();
			mEventSent = true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// pass through volume keys
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
		    keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
		    keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			result = super.onKeyDown(keyCode, event);
		} else {
			// notify the listener on any other key
			onEvent();
		}
		return result;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		onEvent();

		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		onEvent();

		return true;
	}

	public void setAnyEventListener(AnyEventListener listener) {
		mAnyEventListener = listener;
	}

	public void setSize(Point size) {
		mSize = size;
	}
}

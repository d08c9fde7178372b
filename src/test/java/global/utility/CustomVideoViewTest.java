/*
 * One test counts calls on CustomVideoView's listener while feeding the view a volume key, then a
 * touch, a back key and a trackball move.
 */
package global.utility;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomVideoViewTest {
    private int events;

    @Test
    public void listenerHearsTheFirstEventOnceAndVolumeKeysPassThrough() {
        CustomVideoView view = new CustomVideoView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        view.setAnyEventListener(new CustomVideoView.AnyEventListener() {
            public void onEvent() {
                events++;
            }
        });
        view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // The volume key does not reach the listener.
        assertEquals(0, events);
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0));
        // The three events after the volume key give one call in total.
        assertEquals(1, events);
    }
}

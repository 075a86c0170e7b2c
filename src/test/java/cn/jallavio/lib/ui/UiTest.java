/*
 * Tests FmtPageAdapter inside a ViewPager, and PlayerGestureDetector fed with synthetic touches,
 * under Robolectric. Pending fragment transactions and delayed callbacks run only when the main
 * looper is idled. Every gesture ends with onDetectorEnd, and a tap is reported after it.
 */
package cn.jallavio.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import cn.jallavio.lib.ui.adapter.FmtPageAdapter;
import cn.jallavio.lib.ui.gesture.PlayerGestureDetector;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiTest {

    @Test
    public void fragmentPages() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        List<Fragment> fragments = List.of(new Fragment(), new Fragment(), new Fragment());
        FmtPageAdapter adapter = new FmtPageAdapter(activity.getSupportFragmentManager(), fragments);
        pager.setAdapter(adapter);
        // Runs the pending fragment transactions so the pages are attached.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(fragments.get(0), adapter.getItem(0));
        assertTrue(fragments.get(0).isResumed());
        // ViewPager keeps one page on each side by default, so the next page is added but not
        // resumed.
        assertTrue(fragments.get(1).isAdded());
        assertFalse(fragments.get(1).isResumed());
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragments.get(1).isResumed());
        assertFalse(fragments.get(0).isResumed());

        List<Fragment> next = List.of(new Fragment(), new Fragment());
        // The replacement list shrinks the count to 2; the pager stays on page 1, which is now the
        // second new fragment.
        adapter.setFragments(next);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(next.get(1).isResumed());
    }

    /**
     * JUnit makes a new instance per test, so the list starts empty.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * A gesture from the first point to the second; equal points send no move, which makes a tap.
     */
    private void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        if (x0 != x1 || y0 != y1) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
        // Idling for a second lets delayed callbacks, such as the single-tap confirmation, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void playerGestures() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 1000, 600);
        new PlayerGestureDetector(RuntimeEnvironment.getApplication(), view, new PlayerGestureDetector.Listener() {
            public void onSingleTap() {
                calls.add("tap");
            }

            public void onVolumeSlide(int percent) {
                calls.add("volume " + percent);
            }

            public void onBrightnessSlide(int percent) {
                calls.add("brightness " + percent);
            }

            public int onProgressSlide(int percent) {
                calls.add("progress " + percent);
                return percent * 10;
            }

            public void onSeek(int seek) {
                calls.add("seek " + seek);
            }

            public void onDetectorEnd() {
                calls.add("end");
            }
        });

        // An upward drag of 150 on the left side gives 150 / 600 = 25 percent brightness.
        drag(view, 100, 300, 100, 150);
        // A downward drag of 150 on the right side gives volume -25.
        drag(view, 800, 300, 800, 450);
        // A leftward drag of 100 across 1000 gives progress -10; the listener's return, -10 × 10 =
        // -100, comes back through onSeek.
        drag(view, 500, 300, 400, 300);
        // With no movement, end is reported first, then the tap after the idle.
        drag(view, 500, 300, 500, 300);
        assertEquals(List.of("brightness 25", "end", "volume -25", "end", "progress -10", "seek -100", "end",
                "end", "tap"), calls);
    }
}

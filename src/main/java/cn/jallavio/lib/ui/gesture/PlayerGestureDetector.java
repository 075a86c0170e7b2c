/*
 * Turns touches on a player view into gestures. A confirmed single tap is reported, and each drag
 * is classified once as brightness (vertical, left half), volume (vertical, right half) or seek
 * (mostly horizontal). Slide values are percentages of the view's size, measured from the
 * touch-down point. When the finger lifts, the listener gets onSeek with the last value
 * onProgressSlide returned, only for a seek drag, then onDetectorEnd.
 */
package cn.jallavio.lib.ui.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

public class PlayerGestureDetector {

    private final static int TYPE_NONE = 0;
    private final static int TYPE_VOLUME = 1;
    private final static int TYPE_BRIGHTNESS = 2;
    private final static int TYPE_SEEK = 3;

    public interface Listener {

        void onSingleTap();

        void onVolumeSlide(int percent);

        void onBrightnessSlide(int percent);

        int onProgressSlide(int percent);

        void onSeek(int seek);

        void onDetectorEnd();

    }

    private Context context;
    private View view;
    private Listener listener;
    private boolean isEnable;

    private GestureDetector gestureDetector;
    private int type;
    private int seekPos;

    public PlayerGestureDetector(@NonNull Context context, @NonNull View view, Listener listener) {
        this.context = context;
        this.view = view;
        this.listener = listener;

        isEnable = true;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!isEnable) {
                    return true;
                }

                if (null != PlayerGestureDetector.this.listener) {
                    PlayerGestureDetector.this.listener.onSingleTap();
                }
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Each new touch-down clears the classification, so every gesture is judged
                // afresh.
                type = TYPE_NONE;

                return super.onDown(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!isEnable) {
                    return false;
                }

                if (null == PlayerGestureDetector.this.listener) {
                    return false;
                }

                // The type is chosen on the first scroll event and kept for the rest of the drag,
                // even if its direction changes.
                if (type == TYPE_NONE) {
                    // Equal horizontal and vertical distances count as a seek.
                    if (Math.abs(distanceX) < Math.abs(distanceY)) {
                        if (e1.getX() < view.getWidth() / 2) {
                            type = TYPE_BRIGHTNESS;
                        } else {
                            type = TYPE_VOLUME;
                        }
                    } else {
                        type = TYPE_SEEK;
                    }
                }

                switch (type) {
                    case TYPE_VOLUME:
                        // Measured from the down event, so values are cumulative: on a 1000 px
                        // tall view, dragging up 250 px gives 25 and dragging down gives a
                        // negative value. Nothing clamps the result.
                        PlayerGestureDetector.this.listener.onVolumeSlide((int) (100f * (e1.getY() - e2.getY()) / view.getHeight()));
                        break;
                    case TYPE_BRIGHTNESS:
                        PlayerGestureDetector.this.listener.onBrightnessSlide((int) (100f * (e1.getY() - e2.getY()) / view.getHeight()));
                        break;
                    case TYPE_SEEK:
                        // On a 2000 px wide view, dragging right 500 px gives 25; the listener's
                        // returned position is stored for onSeek on release.
                        seekPos = PlayerGestureDetector.this.listener.onProgressSlide((int) (100f * (e2.getX() - e1.getX()) / view.getWidth()));
                        break;
                    default:
                        break;
                }
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

        });
        view.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);

            // Runs after the detector has processed the up event. A plain tap leaves the type at
            // TYPE_NONE, so only onDetectorEnd fires.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.performClick();
                if  (null != listener) {
                    if (type == TYPE_SEEK) {
                        listener.onSeek(seekPos);
                    }
                    listener.onDetectorEnd();
                }
            }
            // Every event is consumed, so the view's own click handling runs only through the
            // performClick call above.
            return true;
        });

    }


}

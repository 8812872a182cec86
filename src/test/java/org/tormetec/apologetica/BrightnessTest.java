/*
 * Robolectric tests of the screen brightness, changed by quick actions and by a vertical drag
 * along the left edge of the reader. The value checked is the one held by the view root's window
 * attributes, and both tests measure changes in multiples of STEP.
 */
package org.tormetec.apologetica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.tormetec.apologetica.AppDriver.reader;
import static org.tormetec.apologetica.AppDriver.settle;
import static org.tormetec.apologetica.AppDriver.start;
import static org.tormetec.apologetica.AppDriver.touch;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.tormetec.apologetica.activity.ReaderActivity;
import org.tormetec.apologetica.model.QuickAction;
import org.tormetec.apologetica.view.BookReader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrightnessTest {

    /**
     * The brightness change the tests expect for one step; it also sets how far a drag must go for
     * one step.
     */
    private static final float STEP = 0.086f;

    /** The brightness the window manager was handed, not the window's own unsent copy. */
    private static float windowBrightness(ReaderActivity activity) {
        return activity.getWindow().getDecorView().getViewRootImpl().mWindowAttributes.screenBrightness;
    }

    @Test
    public void theIncreaseActionRaisesTheWindowsBrightnessByOneStep() {
        ReaderActivity activity = start(1).get();
        activity.performAction(QuickAction.BRIGHTNESS_INCREASE);
        float first = windowBrightness(activity);
        activity.performAction(QuickAction.BRIGHTNESS_INCREASE);
        // A positive value shows that the first increase set an explicit brightness.
        assertTrue(first > 0);
        assertEquals(first + STEP, windowBrightness(activity), 1e-4);
    }

    @Test
    public void anUpwardDragAtTheLeftEdgeRaisesTheBrightnessWithoutTurningThePage() {
        ReaderActivity activity = start(1).get();
        BookReader reader = reader(activity);
        // One decrease first, so the drag's effect is measured from a brightness the reader set
        // itself.
        activity.performAction(QuickAction.BRIGHTNESS_DECREASE);
        float before = windowBrightness(activity);
        // Drag length for one step: the shorter side minus 50 and 40 px, times STEP; for a 480 px
        // wide view that is round(390 * 0.086) = round(33.54) = 34 px.
        int flingStep = Math.round((Math.min(reader.getWidth(), reader.getHeight()) - 50 - 40) * STEP);
        // x = 30 keeps the touch inside the left-edge strip, halfway down the view.
        float x = 30, y = reader.getHeight() / 2f;
        touch(reader, MotionEvent.ACTION_DOWN, x, y);
        touch(reader, MotionEvent.ACTION_MOVE, x, y - 2 * flingStep);
        touch(reader, MotionEvent.ACTION_UP, x, y - 2 * flingStep);
        settle();
        assertEquals(before + 2 * STEP, windowBrightness(activity), 1e-4);
        // Chapter -1 is the title page, so the drag must not have turned a page.
        assertEquals(-1, reader.getCurrentChapter());
    }
}

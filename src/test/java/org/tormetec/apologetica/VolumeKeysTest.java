/*
 * Checks under Robolectric, with native graphics, that in the reader activity a volume-down press
 * moves the reading position away and a following volume-up press returns it to exactly the
 * position captured before.
 */
package org.tormetec.apologetica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.tormetec.apologetica.AppDriver.reader;
import static org.tormetec.apologetica.AppDriver.settle;
import static org.tormetec.apologetica.AppDriver.start;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.tormetec.apologetica.activity.ReaderActivity;
import org.tormetec.apologetica.model.QuickAction;
import org.tormetec.apologetica.view.BookReader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VolumeKeysTest {

    @Test
    public void volumeDownTurnsToTheNextPageAndVolumeUpTurnsBack() {
        ReaderActivity activity = start(1).get();
        BookReader reader = reader(activity);
        activity.performAction(QuickAction.GOTO_NEXT_CHAPTER);
        activity.performAction(QuickAction.GOTO_NEXT_CHAPTER);
        // The baseline position is read only after settle, so it is taken once both chapter jumps
        // have been made.
        settle();
        // Positions are compared through toString, so the test relies on equal positions printing
        // the same text.
        String page = reader.getCurrentPosition().toString();

        // assertTrue on the dispatch result requires the activity to report each volume key as
        // handled.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertNotEquals(page, reader.getCurrentPosition().toString());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Equality here makes the two keys exact inverses.
        assertEquals(page, reader.getCurrentPosition().toString());
    }
}

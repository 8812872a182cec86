/*
 * Robolectric tests of reading book 1 by touch. They cover taps in the left, right and centre
 * zones, a fling, a long press and a hold, and a two-finger pinch that scales the text. They also
 * cover the landscape two-column layout and dictionary mode, where a tapped word goes to a
 * listener. Touches are sent straight to BookReader through AppDriver, and settle runs between
 * them; chapter -1 is the title page throughout.
 */
package org.tormetec.apologetica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.tormetec.apologetica.AppDriver.context;
import static org.tormetec.apologetica.AppDriver.draw;
import static org.tormetec.apologetica.AppDriver.reader;
import static org.tormetec.apologetica.AppDriver.settle;
import static org.tormetec.apologetica.AppDriver.start;
import static org.tormetec.apologetica.AppDriver.tap;
import static org.tormetec.apologetica.AppDriver.touch;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.tormetec.apologetica.activity.LibraryActivity;
import org.tormetec.apologetica.activity.ReaderActivity;
import org.tormetec.apologetica.model.Book;
import org.tormetec.apologetica.model.Position;
import org.tormetec.apologetica.model.QuickAction;
import org.tormetec.apologetica.util.AssetLoaderKt;
import org.tormetec.apologetica.util.OptionsManager;
import org.tormetec.apologetica.view.BookReader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingTest {

    @Test
    public void tapsInTheZonesAndAFlingTurnPagesAndTheCentreShowsTheMenu() {
        ReaderActivity activity = start(1).get();
        BookReader reader = reader(activity);
        // Left and right points sit at one sixth and five sixths of the width, halfway down the
        // view.
        float left = reader.getWidth() / 6f, right = reader.getWidth() * 5 / 6f, middle = reader.getHeight() / 2f;

        // From the title page, a tap on the right turns forward into chapter 0, and a tap on the
        // left turns back.
        tap(reader, right, middle);
        assertEquals(0, reader.getCurrentChapter());
        tap(reader, left, middle);
        assertEquals(-1, reader.getCurrentChapter());
        // Only down and up are sent: the finger goes from just right of centre to the left zone, a
        // horizontal move the test expects to read as a forward fling rather than a left tap.
        touch(reader, MotionEvent.ACTION_DOWN, reader.getWidth() / 2f + 40, middle);
        touch(reader, MotionEvent.ACTION_UP, left, middle + 10);
        settle();
        assertEquals(0, reader.getCurrentChapter());
        // Draws the turned page, so a fault in painting it fails the test.
        draw(reader);

        tap(reader, reader.getWidth() / 2f, middle);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reader_appbar).getVisibility());
    }

    @Test
    public void aLongTapRunsTheZonesLongActionAndNotItsShortOne() {
        ReaderActivity activity = start(1).get();
        BookReader reader = reader(activity);
        // A long press in the centre must run its long action, opening the library for a result
        // with request code 287, and must not also run the short one that shows the app bar.
        hold(reader, reader.getWidth() / 2f, reader.getHeight() / 2f);
        ShadowActivity.IntentForResult library = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LibraryActivity.class.getName(), library.intent.getComponent().getClassName());
        assertEquals(287, library.requestCode);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.reader_appbar).getVisibility());
    }

    @Test
    public void holdingAPageTurnZoneTurnsTenPagesATick() {
        BookReader reader = reader(start(1).get());
        // A one-second hold in the right zone turns enough pages to reach chapter 3, the last
        // chapter.
        hold(reader, reader.getWidth() * 5 / 6f, reader.getHeight() / 2f);
        assertEquals(3, reader.getCurrentChapter());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTwoColumnsWithALineBetweenThem() {
        ReaderActivity activity = start(1).get();
        BookReader reader = reader(activity);
        activity.performAction(QuickAction.GOTO_NEXT_CHAPTER);
        activity.performAction(QuickAction.GOTO_NEXT_CHAPTER);
        settle();
        Bitmap page = draw(reader);
        int background = OptionsManager.INSTANCE.loadSettings(context()).fc_back_color_day;
        // Every pixel of the column just left of centre, over the middle third of the height, must
        // differ from the background, which shows a divider line between the two columns.
        for (int y = reader.getHeight() / 3; y < reader.getHeight() * 2 / 3; y++) {
            assertNotEquals(background, page.getPixel(reader.getWidth() / 2 - 1, y));
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aPinchScalesTheTextKeepsTheChapterAndSavesTheSize() {
        BookReader reader = reader(start(1).get());
        reader.goToNextChapter();
        reader.goToNextChapter();
        settle();
        float x = reader.getWidth() / 2f, y = reader.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[0].id = 0;
        // Two fingers with ids 0 and 1 are set up once and reused for every event.
        fingers[1].id = 1;
        // The pinch starts at a span of 520 px and ends at 900: 36 px * ((900 / 520 - 1) * 0.3 + 1) gives 44 px,
        // saved as 22 at density 2.
        float[] spans = {380, 380, 520, 900, 900};
        // The second finger's down and up carry pointer index 1 in the action's index bits.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = at[1].x = x;
            // The fingers share x and sit symmetrically about the centre, so their distance is
            // exactly spans[i].
            at[0].y = y - spans[i] / 2;
            at[1].y = y + spans[i] / 2;
            // The first event has one pointer; all later ones have both, 20 ms apart.
            MotionEvent event = MotionEvent.obtain(now, now + i * 20, actions[i], i == 0 ? 1 : 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
            reader.dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
        assertEquals(1, reader.getCurrentChapter());
        // The text size is read back from the stored settings, so it checks both the scaling and
        // the saving.
        assertEquals(44f, OptionsManager.INSTANCE.loadSettings(context()).fc_text_size, 0f);
    }

    @Test
    public void aTappedWordInDictionaryModeGoesToTheListenerAndEndsTheMode() throws Exception {
        ReaderActivity activity = start(1).get();
        BookReader reader = reader(activity);
        List<Object[]> links = new ArrayList<>();
        // The listener records the word, chapter, line and character index of each word it
        // receives.
        reader.setDictionaryListener((word, chapter, line, index) -> links.add(new Object[]{word, chapter, line, index}));
        while (reader.getCurrentPosition().getLineNumber() < 1) {
            activity.performAction(QuickAction.GOTO_NEXT_PAGE_1);
        }
        settle();
        Position page = reader.getCurrentPosition();
        activity.performAction(QuickAction.MODE_SWITCH_DICTIONARY);
        assertTrue(reader.isDictionaryEnabled());

        // A tap at (4, 8) lands on the page's first word.
        tap(reader, 4, 8);
        assertEquals(1, links.size());
        String word = (String) links.get(0)[0];
        String line = AssetLoaderKt.loadBookText(context(), 1)[page.getChapterNumber()].get(page.getLineNumber());
        // The word must be non-empty and appear in the book's own text at the reported index of
        // the page's first line.
        assertTrue(word, !word.isEmpty() && line.startsWith(word, (Integer) links.get(0)[3]));
        assertEquals(page.getChapterNumber(), links.get(0)[1]);
        assertEquals(page.getLineNumber(), links.get(0)[2]);
        // One word ends dictionary mode.
        assertFalse(reader.isDictionaryEnabled());
    }

    @Test
    public void dictionaryModeTakesParagraphsEndingInAHyphenatedWord() {
        BookReader reader = reader(start(1).get());
        // One of these paragraphs breaks its line inside the last word, which no punctuation follows.
        List<String> chapter = new ArrayList<>();
        // Fourteen paragraphs, each one "de " longer, end in the same long word at different line
        // positions.
        for (String paragraph = ""; chapter.size() < 14; paragraph += "de ") {
            chapter.add(paragraph + "extraordinariamente");
        }
        reader.setData(new Book(1), new List[]{chapter}, new Position(0, 0, 0));
        settle();
        // Switching on must succeed with this text, shown by the enabled flag.
        reader.switchDictionary(true);
        assertTrue(reader.isDictionaryEnabled());
    }

    /** Presses for longer than a long tap, then lifts. */
    private static void hold(BookReader reader, float x, float y) {
        touch(reader, MotionEvent.ACTION_DOWN, x, y);
        try {
            // A real sleep, then settle, lets the long-press callback queued by the down event run
            // before the finger lifts.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        settle();
        touch(reader, MotionEvent.ACTION_UP, x, y);
        settle();
    }
}

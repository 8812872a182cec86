/*
 * Robolectric test of the table of contents. A tap in the top zone opens it, a tap on an entry
 * opens that chapter, and a tap on its header opens the title page. The entry's bounds are read
 * from the reader's private contentButtons list by reflection.
 */
package org.tormetec.apologetica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.tormetec.apologetica.AppDriver.context;
import static org.tormetec.apologetica.AppDriver.draw;
import static org.tormetec.apologetica.AppDriver.reader;
import static org.tormetec.apologetica.AppDriver.start;
import static org.tormetec.apologetica.AppDriver.tap;

import android.graphics.RectF;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.tormetec.apologetica.model.QuickAction;
import org.tormetec.apologetica.model.ReaderZone;
import org.tormetec.apologetica.util.OptionsManager;
import org.tormetec.apologetica.view.BookReader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentsTest {

    @Test
    public void aZoneOpensTheContentsWhoseEntriesOpenChaptersAndWhoseHeaderOpensTheTitlePage() throws Exception {
        // The top zone's short action (false is the short map) is saved before start, so the
        // reader picks it up when it loads its actions.
        OptionsManager.INSTANCE.saveAction(context(), false, ReaderZone.TOP, QuickAction.NAVIGATE_CONTENTS);
        BookReader reader = reader(start(1).get());
        // One sixth of the height falls in the top zone; the horizontal middle avoids the side
        // zones.
        float top = reader.getHeight() / 6f, middle = reader.getWidth() / 2f;

        tap(reader, middle, top);
        assertTrue(reader.isContentsShowing());
        // Draws once, so the contents have painted their entries before an entry's rectangle is
        // read.
        draw(reader);
        RectF second = entry(reader, 1);
        tap(reader, second.centerX(), second.centerY());
        assertEquals(1, reader.getCurrentChapter());
        assertFalse(reader.isContentsShowing());

        tap(reader, middle, top);
        // y = 2 hits the contents' header, which the test expects to open the title page (chapter
        // -1) and close the contents.
        tap(reader, middle, 2);
        assertEquals(-1, reader.getCurrentChapter());
        assertFalse(reader.isContentsShowing());
    }

    /** Where the contents drew an entry: BookReader keeps its buttons to itself. */
    private static RectF entry(BookReader reader, int index) throws Exception {
        // Reflection reaches the private list; setAccessible is needed for both the field and the
        // getter.
        Field buttons = BookReader.class.getDeclaredField("contentButtons");
        buttons.setAccessible(true);
        Object button = ((List<?>) buttons.get(reader)).get(index);
        // The getter is looked up on the button's runtime class, because the element type is not
        // visible here.
        Method rectangle = button.getClass().getDeclaredMethod("getRectangle");
        rectangle.setAccessible(true);
        return (RectF) rectangle.invoke(button);
    }
}

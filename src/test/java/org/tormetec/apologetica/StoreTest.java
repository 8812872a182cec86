/*
 * Robolectric tests of what OptionsManager stores and what AssetLoaderKt loads. Actions, volume
 * keys, the current book, a book position, the text size and the initialized flag are saved and
 * read back. The shipped books' chapters, text and neighbours are also checked.
 */
package org.tormetec.apologetica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.tormetec.apologetica.AppDriver.context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.tormetec.apologetica.model.Book;
import org.tormetec.apologetica.model.OptionsActions;
import org.tormetec.apologetica.model.Position;
import org.tormetec.apologetica.model.QuickAction;
import org.tormetec.apologetica.model.ReaderZone;
import org.tormetec.apologetica.util.AssetLoaderKt;
import org.tormetec.apologetica.util.OptionsManager;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * The shared singleton; all calls go through the test's application context.
     */
    private static final OptionsManager OPTIONS = OptionsManager.INSTANCE;

    @Test
    public void everySavedSettingIsLoadedBack() {
        QuickAction[] actions = QuickAction.values();
        for (ReaderZone zone : ReaderZone.values()) {
            // Short actions come from ordinal + 3 and long ones from ordinal + 14, so for each
            // zone the two always differ, by 11 places.
            OPTIONS.saveAction(context(), false, zone, actions[zone.ordinal() + 3]);
            OPTIONS.saveAction(context(), true, zone, actions[zone.ordinal() + 14]);
        }
        // true is the volume-up key, false the volume-down key.
        OPTIONS.saveVolumeAction(context(), true, QuickAction.GOTO_LAST_PAGE);
        OPTIONS.saveVolumeAction(context(), false, QuickAction.GOTO_FIRST_PAGE);
        OPTIONS.saveCurrentBookId(context(), 2);
        OPTIONS.saveBookPosition(context(), 2, new Position(1, 4, 9));

        OptionsActions loaded = OPTIONS.loadActions(context());
        for (ReaderZone zone : ReaderZone.values()) {
            assertEquals(zone.name(), actions[zone.ordinal() + 3], loaded.getActionsShort().get(zone));
            assertEquals(zone.name(), actions[zone.ordinal() + 14], loaded.getActionsLong().get(zone));
        }
        assertEquals(QuickAction.GOTO_LAST_PAGE, loaded.getActionsVolume().get(true));
        assertEquals(QuickAction.GOTO_FIRST_PAGE, loaded.getActionsVolume().get(false));
        assertEquals(2, OPTIONS.loadCurrentBookId(context()));
        assertEquals("1;4;9", OPTIONS.loadBookPosition(context(), 2).toString());
        // A book with nothing saved loads as "-1;-1;0", its title page.
        assertEquals("-1;-1;0", OPTIONS.loadBookPosition(context(), 1).toString());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theTextSizeIsSavedInDensityFreeUnitsAndRounded() {
        // At density 2, 37 px is 18.5 density-free units, stored rounded as 19 and loaded back as
        // 38 px.
        OPTIONS.saveTextSize(context(), 37f);
        assertEquals(38f, OPTIONS.loadSettings(context()).fc_text_size, 0f);
    }

    @Test
    public void theAppIsInitializedOnlyOnceMarked() {
        // Each test starts with fresh storage, so the flag is unset until marked.
        assertFalse(OPTIONS.isInitialized(context()));
        OPTIONS.setInitialized(context());
        assertTrue(OPTIONS.isInitialized(context()));
    }

    @Test
    public void shippedBooksLoadWithTheirChaptersAndText() throws Exception {
        List<Book> books = AssetLoaderKt.loadBooks(context());
        assertEquals(2, books.size());
        Book first = books.get(0);
        assertEquals(4, first.getChapters().size());
        // The third chapter of book 1 has id 103 and the title below.
        assertEquals(103, first.getChapters().get(2).getId());
        assertEquals("2 La fe y la razón", first.getChapters().get(2).getTitle());
        List<String>[] text = AssetLoaderKt.loadBookText(context(), 1);
        assertEquals(4, text.length);
        assertEquals(2, text[0].size());
        // The fourth chapter's fourth line must start with the bracketed heading.
        assertTrue(text[3].get(3).startsWith("[La esperanza]"));
    }

    @Test
    public void neighbouringBooksStopAtEitherEndOfTheLibrary() {
        assertEquals(2, AssetLoaderKt.getNextBook(context(), 1).getId());
        assertEquals(1, AssetLoaderKt.getPreviousBook(context(), 2).getId());
        // There is no book after the last one or before the first: both calls return null.
        assertNull(AssetLoaderKt.getNextBook(context(), 2));
        assertNull(AssetLoaderKt.getPreviousBook(context(), 1));
    }
}

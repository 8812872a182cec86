/*
 * Robolectric tests of moving through book 1 by quick actions: chapter jumps, the first and last
 * pages, and paging past either end, which raises a dialog offering the neighbouring book.
 * Accepting the dialog loads that book on its title page.
 */
package org.tormetec.apologetica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.tormetec.apologetica.AppDriver.reader;
import static org.tormetec.apologetica.AppDriver.settle;
import static org.tormetec.apologetica.AppDriver.start;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.tormetec.apologetica.activity.ReaderActivity;
import org.tormetec.apologetica.model.QuickAction;
import org.tormetec.apologetica.view.BookReader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest {

    @Test
    public void chapterJumpsAndTheFirstAndLastPages() {
        ReaderActivity activity = start(1).get();
        BookReader reader = reader(activity);
        // The book opens on its title page (chapter -1), so the first jump reaches chapter 0 and
        // the second chapter 1.
        activity.performAction(QuickAction.GOTO_NEXT_CHAPTER);
        activity.performAction(QuickAction.GOTO_NEXT_CHAPTER);
        assertEquals(1, reader.getCurrentChapter());
        activity.performAction(QuickAction.GOTO_PREVIOUS_CHAPTER);
        assertEquals(0, reader.getCurrentChapter());
        activity.performAction(QuickAction.GOTO_LAST_PAGE);
        // The last page lies in chapter 3, the fourth and last chapter of book 1.
        assertEquals(3, reader.getCurrentChapter());
        activity.performAction(QuickAction.GOTO_FIRST_PAGE);
        assertEquals(-1, reader.getCurrentChapter());
    }

    @Test
    public void pastEitherEndOfABookTheNeighbouringBookIsOffered() {
        ReaderActivity activity = start(1).get();
        activity.performAction(QuickAction.GOTO_LAST_PAGE);
        // Paging forward from the last page leaves the book and raises the offer instead.
        activity.performAction(QuickAction.GOTO_NEXT_PAGE_1);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(message(offer).contains("Diálogos sobre la verdad"));
        ((AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Diálogos sobre la verdad", activity.getTitle().toString());
        assertEquals(-1, reader(activity).getCurrentChapter());

        // Paging back from book 2's title page offers book 1.
        activity.performAction(QuickAction.GOTO_PREVIOUS_PAGE_1);
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("La razón de la esperanza"));
    }

    private static String message(Dialog dialog) {
        // Reads the AlertDialog's text from the platform's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}

/*
 * Robolectric tests of the first start, when no book is stored. The reader asks for the library, a
 * chosen book opens on its title page, and leaving the library without a choice closes the app.
 */
package org.tormetec.apologetica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.tormetec.apologetica.AppDriver.choose;
import static org.tormetec.apologetica.AppDriver.draw;
import static org.tormetec.apologetica.AppDriver.reader;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.tormetec.apologetica.activity.LibraryActivity;
import org.tormetec.apologetica.activity.ReaderActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void firstStartOpensLibraryAndTheChosenBookOnItsTitlePage() {
        // A bare build with no initialized flag, so the reader starts the library itself.
        ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), asked.getComponent().getClassName());

        // choose picks row 1 and passes the library's result back to the reader.
        LibraryActivity library = choose(activity, asked, 1);
        RecyclerView list = library.findViewById(R.id.library_list);
        // The list holds the two books shipped with the app, in the order checked below.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("La razón de la esperanza", ((TextView) list.getChildAt(0).findViewById(R.id.book_title)).getText().toString());
        assertEquals("Diálogos sobre la verdad", ((TextView) list.getChildAt(1).findViewById(R.id.book_title)).getText().toString());
        assertEquals("Diálogos sobre la verdad", activity.getTitle().toString());
        // A newly chosen book opens on its title page, chapter -1.
        assertEquals(-1, reader(activity).getCurrentChapter());
        // Draws the title page, so a painting fault fails the test.
        draw(reader(activity));
    }

    @Test
    public void leavingTheLibraryWithoutAChoiceOnAFirstStartClosesTheApp() {
        ReaderActivity activity = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        // A canceled result with no data must finish the reader.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}

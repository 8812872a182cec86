/*
 * Robolectric tests of how books are loaded, switched and reopened, driven through the AppDriver
 * helpers. Each test starts ReaderActivity either with start, as a returning user, or with a bare
 * build, as a first start whose library intent is then read from the shadow. It then acts through
 * the menu, quick actions or the library list, and calls settle between steps so that posted work
 * and background loading finish before anything is checked. Positions are compared by their string
 * form.
 */
package org.tormetec.apologetica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.tormetec.apologetica.AppDriver.choose;
import static org.tormetec.apologetica.AppDriver.context;
import static org.tormetec.apologetica.AppDriver.reader;
import static org.tormetec.apologetica.AppDriver.settle;
import static org.tormetec.apologetica.AppDriver.start;

import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.tormetec.apologetica.activity.LibraryActivity;
import org.tormetec.apologetica.activity.ReaderActivity;
import org.tormetec.apologetica.adapter.LibraryAdapter;
import org.tormetec.apologetica.model.QuickAction;
import org.tormetec.apologetica.util.AssetLoaderKt;
import org.tormetec.apologetica.util.OptionsManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BooksTest {

    @Test
    public void aBookThatCannotLoadOffersARetry() {
        // Book id 9 is saved as the last book, and the test expects its load to fail and leave the
        // retry snackbar showing.
        ReaderActivity activity = start(9).get();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        TextView action = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("No se pudo cargar el libro", text.getText().toString());
        assertEquals("Reintentar", action.getText().toString());
    }

    @Test
    public void theLibraryMenuOpensAnotherBookAndKeepsThePositionInTheFirst() {
        ReaderActivity activity = start(1).get();
        // From the title page (chapter -1), two chapter jumps end in chapter 1, so the saved
        // position is inside the book rather than the default one.
        activity.performAction(QuickAction.GOTO_NEXT_CHAPTER);
        activity.performAction(QuickAction.GOTO_NEXT_CHAPTER);
        settle();
        String position = reader(activity).getCurrentPosition().toString();

        // The menu click only queues the library intent; choose builds that activity, picks row 1
        // and hands its result back to the reader.
        shadowOf(activity).clickMenuItem(R.id.action_library);
        LibraryActivity library = choose(activity, shadowOf(activity).getNextStartedActivity(), 1);
        // The library opened from the reader's menu shows the up arrow in its action bar.
        assertTrue((library.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Diálogos sobre la verdad", activity.getTitle().toString());
        // Switching books must have stored book 1's position exactly as it stood before the
        // switch.
        assertEquals(position, OptionsManager.INSTANCE.loadBookPosition(context(), 1).toString());
    }

    @Test
    public void leavingTheAppKeepsTheBookAndPositionForTheNextStart() {
        // No start helper here: with no initialized flag the reader asks for the library itself,
        // and that request is read back as the next started activity.
        ActivityController<ReaderActivity> first = Robolectric.buildActivity(ReaderActivity.class).setup();
        choose(first.get(), shadowOf(first.get()).getNextStartedActivity(), 1);
        first.get().performAction(QuickAction.GOTO_LAST_PAGE);
        settle();
        String position = reader(first.get()).getCurrentPosition().toString();
        // The full pause, stop and destroy sequence is what the test relies on to persist the book
        // and the position.
        first.pause().stop().destroy();
        settle();
        // The status bar clock stops with the screen and queues nothing more.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // A second activity built with no extra setup must restore the book and the position from
        // what the first one stored.
        ReaderActivity next = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        settle();
        assertEquals("Diálogos sobre la verdad", next.getTitle().toString());
        assertEquals(position, reader(next).getCurrentPosition().toString());
    }

    @Test
    public void aRowTappedBeforeTheRefilledListIsLaidOutChoosesNothing() throws Exception {
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        settle();
        RecyclerView list = library.findViewById(R.id.library_list);
        // The row's view is taken while it is still bound to position 0, before the adapter gets
        // new data.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        ((LibraryAdapter) list.getAdapter()).updateData(AssetLoaderKt.loadBooks(library));
        // The list has not been laid out again after updateData, so the stale row's click must not
        // choose a book or finish the library.
        row.performClick();
        assertFalse(library.isFinishing());
    }
}

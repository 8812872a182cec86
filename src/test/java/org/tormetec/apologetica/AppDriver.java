package org.tormetec.apologetica;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.tormetec.apologetica.activity.LibraryActivity;
import org.tormetec.apologetica.activity.ReaderActivity;
import org.tormetec.apologetica.util.OptionsManager;
import org.tormetec.apologetica.view.BookReader;

/** Test helper: drives the app's activities and views as a user would. */
final class AppDriver {

    private AppDriver() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper, its delayed posts and the background tasks finish. */
    static void settle() {
        for (int i = 0; i < 15; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Starts ReaderActivity as a returning user whose last book was bookId. */
    static ActivityController<ReaderActivity> start(int bookId) {
        OptionsManager.INSTANCE.setInitialized(context());
        OptionsManager.INSTANCE.saveCurrentBookId(context(), bookId);
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class).setup();
        settle();
        return controller;
    }

    /** Builds the started LibraryActivity, chooses the book at index there and hands the result to the reader. */
    static LibraryActivity choose(ReaderActivity readerActivity, Intent libraryIntent, int index) {
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, libraryIntent).setup().get();
        settle();
        RecyclerView list = library.findViewById(R.id.library_list);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        shadowOf(readerActivity).receiveResult(libraryIntent, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
        settle();
        return library;
    }

    static BookReader reader(ReaderActivity activity) {
        return activity.findViewById(R.id.reader);
    }

    /** Draws the view as the screen would, so that a fault in its painting shows. */
    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        settle();
    }
}

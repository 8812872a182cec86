/*
 * Shows one book at a time in a BookReader view and maps its touch zones, the volume keys and the
 * menu to QuickAction commands through performAction. onCreate loads the options, wires the
 * reader's listeners, enters full screen and either reopens the stored book or starts
 * LibraryActivity for a choice. A book is loaded by BookLoaderTask off the main thread, and
 * currentBookId is set before that task starts, so the retry and the position saving in onPause
 * and showSpecificBook refer to it. OptionsManager keeps the current id, the per-book positions,
 * the text size and the initialized flag that decides the first screen.
 */
package org.tormetec.apologetica.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import java.io.IOException
import java.lang.ref.WeakReference
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import org.tormetec.apologetica.R
import org.tormetec.apologetica.model.Book
import org.tormetec.apologetica.model.OptionsActions
import org.tormetec.apologetica.model.OptionsMain
import org.tormetec.apologetica.model.Position
import org.tormetec.apologetica.model.QuickAction
import org.tormetec.apologetica.model.ReaderZone
import org.tormetec.apologetica.util.OptionsManager
import org.tormetec.apologetica.util.getNextBook
import org.tormetec.apologetica.util.getPreviousBook
import org.tormetec.apologetica.util.loadBookMetadata
import org.tormetec.apologetica.util.loadBookText
import org.tormetec.apologetica.view.BookReader

/**
 * Request code of all three library launches: from onCreate, from the menu and from the
 * NAVIGATE_LIBRARY quick action.
 */
private const val REQUEST_LIBRARY = 287

class ReaderActivity : AppCompatActivity() {

    /**
     * Loaded in onCreate before any listener is registered; the listeners and performAction read
     * these, so they must not run earlier.
     */
    private lateinit var optionsMain: OptionsMain
    private lateinit var optionsActions: OptionsActions

    /**
     * Stays -1 until a book is chosen; onPause saves nothing while it is -1, and showSpecificBook
     * accepts only ids above 0.
     */
    private var currentBookId = -1

    private val readerQuickActionsListener = object : BookReader.OnQuickActionsListener {

        // Short and long presses have separate zone maps; a zone without an entry maps to NONE,
        // which performAction ignores.
        override fun onQuickActionTriggered(zone: ReaderZone, isLong: Boolean) {
            if (isLong) {
                performAction(optionsActions.actionsLong[zone] ?: QuickAction.NONE)
            } else {
                performAction(optionsActions.actionsShort[zone] ?: QuickAction.NONE)
            }
        }

        // True only when the zone's short-press action is the long page variant; performAction has
        // no branch for GOTO_PREVIOUS_PAGE_LONG or GOTO_NEXT_PAGE_LONG, so passing these values to
        // it does nothing.
        override fun checkPreviousPageLongAction(zone: ReaderZone): Boolean {
            return optionsActions.actionsShort[zone] == QuickAction.GOTO_PREVIOUS_PAGE_LONG
        }

        override fun checkNextPageLongAction(zone: ReaderZone): Boolean {
            return optionsActions.actionsShort[zone] == QuickAction.GOTO_NEXT_PAGE_LONG
        }
    }

    private val readerTextSizeListener = object : BookReader.OnTextSizeChangedListener {
        override fun onTextSizeChanged(textSize: Float) {
            // Every change the reader reports is persisted at once.
            OptionsManager.saveTextSize(this@ReaderActivity, textSize)
        }
    }

    private val readerBrightnessChangedListener = object : BookReader.OnBrightnessListener {
        override fun onBrightnessChanged(screenBrightness: Float) {
            val window = this@ReaderActivity.window
            val attributes = window.attributes
            // Changing the field alone does not update the window; assigning the attributes back
            // applies the new brightness.
            attributes.screenBrightness = screenBrightness
            window.attributes = attributes
        }
    }

    private val readerTranscendCurrentBookListener = object : BookReader.OnTranscendCurrentBookListener {
        override fun onGoToNextBook() {
            // When getNextBook returns null nothing happens; otherwise the switch waits for the
            // user's yes in the dialog.
            val nextBook = getNextBook(this@ReaderActivity, currentBookId)
            if (nextBook != null) {
                AlertDialog.Builder(this@ReaderActivity)
                        .setTitle(R.string.reader_next_book_title)
                        .setMessage(String.format(getString(R.string.reader_next_book_prompt), nextBook.title))
                        .setPositiveButton(R.string.action_yes) { _, _ -> showSpecificBook(nextBook.id) }
                        .setNegativeButton(R.string.action_no, null)
                        .show()
            }

        }

        override fun onGoToPreviousBook() {
            val previousBook = getPreviousBook(this@ReaderActivity, currentBookId)
            if (previousBook != null) {
                AlertDialog.Builder(this@ReaderActivity)
                        .setTitle(R.string.reader_previous_book_title)
                        .setMessage(String.format(getString(R.string.reader_previous_book_prompt), previousBook.title))
                        .setPositiveButton(R.string.action_yes) { _, _ -> showSpecificBook(previousBook.id) }
                        .setNegativeButton(R.string.action_no, null)
                        .show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reader)

        this.optionsMain = OptionsManager.loadSettings(this)
        this.optionsActions = OptionsManager.loadActions(this)
        // The reader is configured and all four listeners are set before any book is loaded.
        findViewById<BookReader>(R.id.reader).setOptions(this.optionsMain, Typeface.DEFAULT)
        findViewById<BookReader>(R.id.reader).setBackgroundColor(this.optionsMain.fc_back_color())
        findViewById<BookReader>(R.id.reader).setTextSizeListener(readerTextSizeListener)
        findViewById<BookReader>(R.id.reader).setQuickActionListener(readerQuickActionsListener)
        findViewById<BookReader>(R.id.reader).setBrightnessListener(readerBrightnessChangedListener)
        findViewById<BookReader>(R.id.reader).setTranscendCurrentBookListener(readerTranscendCurrentBookListener)
        setSupportActionBar(findViewById(R.id.reader_toolbar))
        // The interceptor is visible only while the bars are shown, so a tap on it hides them
        // again.
        findViewById<View>(R.id.reader_interceptor).setOnClickListener {
            switchFullScreen(true)
        }
        switchFullScreen(true)

        // Once a book has been shown (onPause sets the flag), the stored book reopens; on a first
        // run the library must supply one, and cancelling it closes this screen in
        // onActivityResult.
        if (OptionsManager.isInitialized(this)) {
            showSpecificBook(OptionsManager.loadCurrentBookId(this))
        } else {
            val libraryIntent = Intent(this, LibraryActivity::class.java)
            // The request code is shared with the menu entry; onActivityResult handles both the
            // same way.
            startActivityForResult(libraryIntent, REQUEST_LIBRARY)
        }
    }

    override fun onPause() {
        super.onPause()
        // Skipped until a book id is set, so pausing over the first library choice stores nothing
        // and leaves the flag unset.
        if (currentBookId > -1) {
            switchFullScreen(true)
            // Setting the flag here makes the next onCreate reopen this book instead of opening
            // the library.
            OptionsManager.setInitialized(this)
            OptionsManager.saveCurrentBookId(this, currentBookId)
            val controller = findViewById<BookReader>(R.id.reader)
            controller.currentPosition?.let {
                OptionsManager.saveBookPosition(this, currentBookId, it)
            }
        }
    }

    fun showSpecificBook(bookId: Int) {
        if (bookId > 0) {
            val controller = findViewById<BookReader>(R.id.reader)
            // Saves the outgoing book's position under the old id before currentBookId changes;
            // moving from book 3 to book 4 stores book 3's place, then loads book 4.
            controller.currentPosition?.let {
                OptionsManager.saveBookPosition(this, currentBookId, it)
            }
            // Set before the async load so that a failed load's retry and onPause use the new id.
            this.currentBookId = bookId
            BookLoaderTask(this).execute(bookId)
        }
    }

    private fun switchFullScreen(fullscreen: Boolean) {
        if (fullscreen) {
            findViewById<AppBarLayout>(R.id.reader_appbar).visibility = View.INVISIBLE
            // A zero duration hides the bar at once; 250 ms animates it when it is shown again.
            findViewById<AppBarLayout>(R.id.reader_appbar).layoutTransition.setDuration(0L)
            supportActionBar?.hide()
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            // Gone in full screen so taps reach the reader; visible otherwise to catch the tap
            // that returns to full screen.
            findViewById<View>(R.id.reader_interceptor).visibility = View.GONE
        } else {
            findViewById<AppBarLayout>(R.id.reader_appbar).visibility = View.VISIBLE
            findViewById<AppBarLayout>(R.id.reader_appbar).layoutTransition.setDuration(250L)
            supportActionBar?.show()
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            findViewById<View>(R.id.reader_interceptor).visibility = View.VISIBLE
        }
    }

    /**
     * The volume buttons run their configured actions instead of changing the volume.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // actionsVolume is keyed by true for volume up and false for volume down; returning true
        // consumes the key even when the action is NONE.
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                performAction(optionsActions.actionsVolume[true] ?: QuickAction.NONE)
                true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                performAction(optionsActions.actionsVolume[false] ?: QuickAction.NONE)
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.reader, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_library -> {
                val libraryIntent = Intent(this, LibraryActivity::class.java)
                // Uses the same request code as the first-run launch in onCreate, so the chosen
                // book is handled the same way.
                startActivityForResult(libraryIntent, REQUEST_LIBRARY)
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_LIBRARY -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A result without the extra yields -1, which showSpecificBook ignores.
                    showSpecificBook(data?.getIntExtra("bookId", -1) ?: -1)
                } else if (!OptionsManager.isInitialized(this)) {
                    finish()
                }
            }
        }
    }

    /**
     * Each QuickAction becomes one reader call or screen change; page steps are 1, 5 or 10, book
     * switches reuse the confirmation dialogs of the transcend listener, and NONE or any other
     * value falls to the empty branch.
     */
    fun performAction(action: QuickAction) {
        when (action) {
            QuickAction.GOTO_PREVIOUS_PAGE_1 -> findViewById<BookReader>(R.id.reader).goToPreviousPage(1)
            QuickAction.GOTO_PREVIOUS_PAGE_5 -> findViewById<BookReader>(R.id.reader).goToPreviousPage(5)
            QuickAction.GOTO_PREVIOUS_PAGE_10 -> findViewById<BookReader>(R.id.reader).goToPreviousPage(10)
            QuickAction.GOTO_NEXT_PAGE_1 -> findViewById<BookReader>(R.id.reader).goToNextPage(1)
            QuickAction.GOTO_NEXT_PAGE_5 -> findViewById<BookReader>(R.id.reader).goToNextPage(5)
            QuickAction.GOTO_NEXT_PAGE_10 -> findViewById<BookReader>(R.id.reader).goToNextPage(10)
            QuickAction.GOTO_FIRST_PAGE -> findViewById<BookReader>(R.id.reader).goToFirstPage()
            QuickAction.GOTO_LAST_PAGE -> findViewById<BookReader>(R.id.reader).goToLastPage()
            QuickAction.GOTO_NEXT_CHAPTER -> findViewById<BookReader>(R.id.reader).goToNextChapter()
            QuickAction.GOTO_PREVIOUS_CHAPTER -> findViewById<BookReader>(R.id.reader).goToPreviousChapter()
            QuickAction.GOTO_NEXT_BOOK -> readerTranscendCurrentBookListener.onGoToNextBook()
            QuickAction.GOTO_PREVIOUS_BOOK -> readerTranscendCurrentBookListener.onGoToPreviousBook()
            QuickAction.NAVIGATE_CONTENTS -> findViewById<BookReader>(R.id.reader).switchContents(true)
            QuickAction.MODE_SWITCH_DICTIONARY -> findViewById<BookReader>(R.id.reader).switchDictionary(true)
            QuickAction.MODE_SWITCH_ERRORS -> findViewById<BookReader>(R.id.reader).switchErrors(true)
            QuickAction.NAVIGATE_MENU_MAIN -> switchFullScreen(false)
            QuickAction.NAVIGATE_LIBRARY -> startActivityForResult(Intent(this, LibraryActivity::class.java), REQUEST_LIBRARY)
            QuickAction.MODE_SWITCH_DAYNIGHT -> {
                // The toggle changes only the in-memory options.
                this.optionsMain.daytime = !this.optionsMain.daytime
                // The background color is recomputed from the flipped daytime flag, and invalidate
                // redraws the reader with it.
                findViewById<BookReader>(R.id.reader).setBackgroundColor(this.optionsMain.fc_back_color())
                findViewById<BookReader>(R.id.reader).invalidate()
            }
            QuickAction.BRIGHTNESS_INCREASE -> findViewById<BookReader>(R.id.reader).increaseBrightness()
            QuickAction.BRIGHTNESS_DECREASE -> findViewById<BookReader>(R.id.reader).decreaseBrightness()
            QuickAction.NAVIGATE_EXIT -> finish()
            else -> {
                /* DO NOTHING */
            }
        }
    }

    private class BookLoaderTask(activity: ReaderActivity) : AsyncTask<Int, Void, BookLoaderTask.Result?>() {

        /**
         * Weak so a pending load does not hold a finished activity; in that case doInBackground
         * returns null and onPostExecute does nothing.
         */
        private val activity: WeakReference<ReaderActivity> = WeakReference(activity)

        override fun onPreExecute() {
            super.onPreExecute()
            activity.get()?.findViewById<MaterialProgressBar>(R.id.progress)?.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Int?): Result? {
            return try {
                this@BookLoaderTask.activity.get()?.let {
                    // A null id becomes -1.
                    val bookId = params[0] ?: -1
                    val book = loadBookMetadata(it, bookId)
                    val content = loadBookText(it, bookId)
                    val position = OptionsManager.loadBookPosition(it, bookId)
                    Result(book, content, position)
                }
            } catch (e: IOException) {
                null
            }
        }

        override fun onPostExecute(result: Result?) {
            super.onPostExecute(result)
            activity.get()?.run {
                findViewById<MaterialProgressBar>(R.id.progress)?.visibility = View.GONE
                if (result != null) {
                    title = result.book.title
                    findViewById<BookReader>(R.id.reader).setData(result.book, result.text, result.position)
                    // The id and the start position are stored right after loading, without
                    // waiting for the next onPause.
                    OptionsManager.saveCurrentBookId(this, result.book.id)
                    OptionsManager.saveBookPosition(this, result.book.id, result.position)
                } else {
                    Snackbar.make(findViewById<BookReader>(R.id.reader), R.string.reader_load_failed, Snackbar.LENGTH_INDEFINITE).apply {
                        setAction(R.string.action_retry) {
                            // Retries with currentBookId, which showSpecificBook set before the
                            // failed load.
                            BookLoaderTask(this@run).execute(this@run.currentBookId)
                        }
                        show()
                    }
                }
            }
        }

        /**
         * Carries the three loaded values from the worker thread to onPostExecute; text is passed
         * to setData as loaded.
         */
        class Result(val book: Book, val text: Array<List<String>>, val position: Position)
    }

}

/*
 * Lists the books that loadBooks returns and hands the tapped one back to the caller as an int
 * extra "bookId" with RESULT_OK, then closes. onCreate builds the list and its adapter and starts
 * LoadLibraryTask, which fills the adapter on the main thread once loading ends. Scroll state is
 * saved under "list" and kept in lastPosition until the load finishes, because restoring it into
 * the still empty list cannot hold the position.
 */
package org.tormetec.apologetica.activity

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_library.*

import org.tormetec.apologetica.R
import org.tormetec.apologetica.adapter.LibraryAdapter
import org.tormetec.apologetica.model.Book
import org.tormetec.apologetica.util.OptionsManager
import org.tormetec.apologetica.util.loadBooks

class LibraryActivity : AppCompatActivity() {

    // Saved list state, applied once the books have been loaded
    private var lastPosition: Parcelable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_library)
        setSupportActionBar(library_toolbar)
        // The up button is shown only once OptionsManager reports initialized; before that,
        // ReaderActivity closes when this screen is cancelled.
        if (OptionsManager.isInitialized(this)) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        library_list.layoutManager = LinearLayoutManager(this)
        library_list.itemAnimator = DefaultItemAnimator()
        library_list.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // The click handler receives the tapped Book; only its id is passed back.
        val adapter = LibraryAdapter(this) {
            setResult(Activity.RESULT_OK, Intent().apply { putExtra("bookId", it.id) })
            finish()
        }
        library_list.adapter = adapter
        // A fresh load runs on every creation, including after a configuration change.
        LoadLibraryTask(this).execute()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("list", library_list.layoutManager?.onSaveInstanceState())
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Applied here to a list that may still be empty, then applied again in onPostExecute once
        // data arrives.
        lastPosition = savedInstanceState.getParcelable<Parcelable>("list")
        library_list.layoutManager?.onRestoreInstanceState(lastPosition)
    }

    private class LoadLibraryTask(activity: LibraryActivity) : AsyncTask<Void, Void, List<Book>>() {
        /**
         * Weak so a pending task does not hold a destroyed activity; each callback does nothing
         * once it is gone.
         */
        private val activity: WeakReference<LibraryActivity> = WeakReference(activity)

        override fun onPreExecute() {
            super.onPreExecute()
            activity.get()?.run {
                library_progress?.setVisibility(View.VISIBLE)
            }
        }

        override fun doInBackground(vararg params: Void): List<Book> {
            return try {
                // If the activity is already gone, the !! throws and, like any load failure,
                // becomes an empty list that shows the empty state.
                loadBooks(activity.get()!!)
            } catch (e: Exception) {
                emptyList<Book>()
            }
        }

        override fun onPostExecute(books: List<Book>) {
            super.onPostExecute(books)
            activity.get()?.run {
                library_progress.visibility = View.GONE
                (library_list.adapter as LibraryAdapter).updateData(books)
                library_list.scheduleLayoutAnimation()
                library_list.layoutManager?.onRestoreInstanceState(lastPosition)
                // Cleared after use so only the first load after a restore moves the scroll.
                lastPosition = null
                if (books.isEmpty()) {
                    // The fade-in starts only while the empty view is hidden, so a repeated empty
                    // result does not restart it from transparent; setListener(null) drops any
                    // listener left on the view's animator.
                    if (library_empty.visibility != View.VISIBLE) {
                        library_empty.apply {
                            alpha = 0f
                            visibility = View.VISIBLE
                            animate()
                                    .alpha(1f)
                                    .setDuration(500L)
                                    .setListener(null)
                        }
                    }
                } else {
                    library_empty.visibility = View.GONE
                }
            }
        }
    }

}

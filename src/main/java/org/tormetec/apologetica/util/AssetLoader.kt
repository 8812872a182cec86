/*
 * Reads bundled assets into the model: book metadata, chapter text and fonts. Book folders are
 * named by id padded to three digits, and loadBooks loads ids 1 through the folder count.
 */
package org.tormetec.apologetica.util

import android.content.Context
import android.graphics.Typeface
import org.tormetec.apologetica.model.Book
import java.io.IOException
import java.util.Properties

private fun getFontPath(name: String): String = "fonts/%s.ttf".format(name)

/**
 * Id 7 maps to books/007/book.properties.
 */
private fun getMetadataPath(id: Int): String = "books/%03d/book.properties".format(id)

private fun getTextPath(id: Int): String = "books/%03d/text.txt".format(id)

/**
 * Counts the book folders under books (some hosts list the files inside them); any failure or a
 * null listing gives 0.
 */
fun getBookCount(context: Context): Int =
        try {
            context.assets.list("books")?.map { it.substringBefore('/') }?.distinct()?.size ?: 0
        } catch (exc: Exception) {
            0
        }

/**
 * Returns null when the next id has no metadata or fails to load; getPreviousBook does the same
 * for the previous id.
 */
fun getNextBook(context: Context, currentId: Int): Book? =
        try {
            loadBookMetadata(context, currentId + 1)
        } catch (exc: Exception) {
            null
        }

fun getPreviousBook(context: Context, currentId: Int): Book? =
        try {
            loadBookMetadata(context, currentId - 1)
        } catch (exc: Exception) {
            null
        }

@Throws(IOException::class)
fun loadBookMetadata(context: Context, id: Int): Book {
    val book = Book(id)
    context.assets.open(getMetadataPath(id)).use {
        val props = Properties()
        props.load(it)
        book.title = props.getProperty("title", "")
        book.author = props.getProperty("author", "")
        // A chapters value of 0 gives no chapters. A non-numeric value throws
        // NumberFormatException, which is not an IOException.
        book.chapters = book.generateChapters(
            props.getProperty("chapters", "1").toInt()
        )
        // Chapter titles come from chapter_1, chapter_2 and so on; a missing key leaves "".
        book.chapters.forEachIndexed { i, chapter -> chapter.title = props.getProperty("chapter_${i + 1}", "") }
    }
    return book
}

@Throws(IOException::class)
fun loadBooks(context: Context): List<Book> {
    // Zero folders gives an empty list, and any missing id in the range throws.
    return (1..getBookCount(context)).map { loadBookMetadata(context, it) }
}

@Throws(IOException::class)
fun loadBookText(context: Context, id: Int): Array<List<String>> {
    context.assets.open(getTextPath(id)).use {
        val text = it.bufferedReader().use { reader -> reader.readText() }
        // Chapters are split on ###. Blank pieces are dropped, and each remaining piece is trimmed
        // and split into lines, so ### then two lines then ### gives one chapter of two lines.
        return text.split("###").asSequence()
                .filter { string -> string.isNotBlank() }
                .map { string -> string.trim() }
                .map { string -> string.lines() }
                .toList().toTypedArray()
    }
}

fun loadTypeface(context: Context, name: String, default: Typeface): Typeface {
    return try {
        // Any failure, such as a missing font file, returns the given default.
        Typeface.createFromAsset(context.assets, getFontPath(name))
    } catch (e: Exception) {
        default
    }
}

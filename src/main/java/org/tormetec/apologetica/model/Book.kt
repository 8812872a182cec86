/*
 * Holds one book's title, author and chapter list, starting with a single chapter.
 */
package org.tormetec.apologetica.model

class Book(val id: Int) {
    var title = ""
    var author = ""
    var chapters: List<Chapter> = generateChapters(1)

    fun generateChapters(count: Int): List<Chapter> {
        return (1..count).map {
            // Book 3, chapter 2 gets id 302.
            Chapter(id * 100 + it).also { ch ->
                ch.title = ""
                ch.bookId = id
            }
        }
    }
}

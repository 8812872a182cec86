/*
 * Holds a chapter's id, its title and the id of its book.
 */
package org.tormetec.apologetica.model

class Chapter(val id: Int) {
    var bookId: Int = 0
    var title = ""
}

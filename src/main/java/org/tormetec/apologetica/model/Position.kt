/*
 * Marks a reading spot as chapter, line and character index, and round-trips through a
 * semicolon-separated string such as 2;15;0.
 */
package org.tormetec.apologetica.model

class Position @JvmOverloads constructor(val chapterNumber: Int, val lineNumber: Int = -1, val charIndex: Int = 0) {
    constructor(copy: Position) : this(copy.chapterNumber, copy.lineNumber, copy.charIndex)
    /**
     * The string needs at least three integer fields; fewer fields or a non-numeric part throws.
     */
    constructor(string: String) : this(string.split(";")[0].toInt(),
            string.split(";")[1].toInt(),
            string.split(";")[2].toInt())

    override fun toString(): String = "$chapterNumber;$lineNumber;$charIndex"

    fun checkPosition(chapterNumber: Int, lineNumber: Int, charIndex: Int) =
            this.chapterNumber == chapterNumber && this.lineNumber == lineNumber && this.charIndex == charIndex
}

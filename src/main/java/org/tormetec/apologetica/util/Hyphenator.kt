package org.tormetec.apologetica.util

/**
 * Interface that represents generic hyphenation algorithm
 */
interface Hyphenator {
    /**
     * Hyphenates single word and returns section-dividing locations
     * @param word String that has to be hyphenated
     * @return IntArray with offset for every syllable
     */
    fun hyphenateWord(word: String): IntArray
}

/*
 * Splits a word into syllables by turning each character into a class letter ('x' for the
 * consonants listed, 'o' for the vowels listed, '_' for characters in none of the lists) and then
 * placing '/' markers where a rule's class pattern matches. Each marker is inserted into both the
 * class pattern and a copy of the word, so the two strings keep the same length and an index in
 * one is valid in the other. When checkPrefixes is set, leading "in" prefixes are marked before
 * any rule runs. The markers are finally turned into break offsets counted in characters of the
 * original word.
 */
package org.tormetec.apologetica.util

/**
 * Implementation of the Hyphenation algorithm
 * Spanish language supported
 */
internal class EsHyphenator(private val checkPrefixes: Boolean) : Hyphenator {

    private val MARK = "/"
    private val TYPE_x = "BCDFGHJKLMNÑPQRSTVWXZbcdfghjklmnñpqrstvwxz"
    private val TYPE_o = "AÁEÉIÍOÓUÚÜYaáeéiíoóuúüy"
    private val TYPE_i = ""

    /**
     * Each entry is a class pattern and the offset inside it where the break goes. For example,
     * "xoxo" with offset 2 turns "casa" into "ca/sa". Every offset falls strictly inside its
     * pattern, so a marker always destroys the occurrence it splits. Rules are tried in this
     * order, and later rules cannot match across a marker placed by an earlier one.
     */
    private val RULES = arrayOf(
            arrayOf("ioo", "1"),
            arrayOf("iox", "1"),
            arrayOf("ixo", "1"),
            arrayOf("ixx", "1"),
            arrayOf("xooxo", "3"),    // cvvcv
            arrayOf("oxxxxo", "3"),
            arrayOf("oxxxo", "2"),
            arrayOf("xoxo", "2"),    // cvcv
            arrayOf("oxxo", "2"),
            arrayOf("xooo", "2"),    // cvvv
            arrayOf("xoox", "2")    // cvvc
    )

    private val MAX_PREFIXES = 2
    private val PREFIX3 = sortedSetOf("In", "in")

    private fun getLetterType(source: Char): Char = when {
        TYPE_x.contains(source) -> 'x'
        TYPE_o.contains(source) -> 'o'
        TYPE_i.contains(source) -> 'i'
        else -> '_'
    }

    //@formatter:off
    override fun hyphenateWord(word: String): IntArray {
        var updatedWord = word

        // Words of three or fewer characters are never split.
        if (word.length <= 3) {
            return IntArray(0)
        }

        val prefixPositions = IntArray(MAX_PREFIXES)
        val availablePrefixesCount: Int
        val vowelsCount: Int
        val patternSb = StringBuilder()
        run {
            val prefixCandidate = StringBuilder()
            var nextIndex = 0
            // count returns the number of vowels, and the lambda also builds the class pattern as
            // a side effect.
            vowelsCount = word.count { source ->
                val charType = getLetterType(source)
                if (checkPrefixes) {
                    when {
                        charType == 'i' -> Unit
                        // The candidate holds every character since the word start or the last
                        // prefix mark. A prefix is therefore recognised only as the first two
                        // letters, or straight after a previous prefix, and at most MAX_PREFIXES
                        // times.
                        nextIndex < MAX_PREFIXES && prefixCandidate.toString() in PREFIX3 -> {
                            // Subtracting the marks already added gives the position in the
                            // unmarked word. For "inútil" this stores 2, and the pattern becomes
                            // "ox/oxox".
                            prefixPositions[nextIndex] = patternSb.length - nextIndex
                            nextIndex++
                            patternSb.append(MARK)
                            prefixCandidate.setLength(0)
                        }
                    }
                    prefixCandidate.append(source)
                }
                patternSb.append(charType)
                charType == 'o'
            }
            availablePrefixesCount = nextIndex
        }
        var pattern = patternSb.toString()

        if (vowelsCount <= 1) {
            return IntArray(0)
        }

        val internalSb = StringBuilder()
        if (checkPrefixes) {
            for (i in 0 until availablePrefixesCount) {
                // Adding i accounts for the i marks already inserted into updatedWord, which keeps
                // it aligned with the pattern.
                val index = prefixPositions[i] + i
                internalSb.run {
                    setLength(0)
                    append(updatedWord.substring(0, index))
                    append(MARK)
                    append(updatedWord.substring(index))
                }
                updatedWord = internalSb.toString()
            }
        }


        RULES.forEach { array ->
            var pos = pattern.indexOf(array[0])
            // The search restarts from the beginning after each insertion; the loop ends because
            // each insertion breaks the match it found.
            while (pos > -1) {
                val index = pos + array[1].toInt()
                internalSb.run {
                    setLength(0)
                    append(pattern.substring(0, index))
                    append(MARK)
                    append(pattern.substring(index))
                }
                pattern = internalSb.toString()

                internalSb.run {
                    setLength(0)
                    append(updatedWord.substring(0, index))
                    append(MARK)
                    append(updatedWord.substring(index))
                }
                updatedWord = internalSb.toString()

                pos = pattern.indexOf(array[0])
            }
        }

        // Splitting on the marker yields the syllables, and trailing empty pieces are dropped.
        // Markers are not counted, so "ca/sa" gives [2].
        return updatedWord.split(MARK.toRegex())
                .run {
                    val lastIndex = indexOfLast { str -> str.isNotEmpty() }
                    if (lastIndex == -1) emptyList() else take(lastIndex + 1)
                }
                .toTypedArray()
                .let { splitWord ->
                    // Offsets are cumulative lengths of the syllables
                    val offsets = IntArray(splitWord.size - 1)
                    for (i in offsets.indices) {
                        offsets[i] = (if (i == 0) 0 else offsets[i - 1]) + splitWord[i].length
                    }
                    offsets
                }
    }
    //@formatter:on

}

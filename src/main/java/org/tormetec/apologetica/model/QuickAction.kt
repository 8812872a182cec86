/*
 * Lists the actions a user can bind, each with a fixed numeric code, and maps a stored code back
 * to its action.
 */
package org.tormetec.apologetica.model

enum class QuickAction(val code: Int) {
    NONE(0),
    GOTO_NEXT_PAGE_LONG(1), GOTO_PREVIOUS_PAGE_LONG(2),
    GOTO_NEXT_PAGE_1(3), GOTO_PREVIOUS_PAGE_1(4),
    GOTO_NEXT_PAGE_5(5), GOTO_PREVIOUS_PAGE_5(6),
    GOTO_NEXT_PAGE_10(7), GOTO_PREVIOUS_PAGE_10(8),
    GOTO_FIRST_PAGE(9), GOTO_LAST_PAGE(10),
    GOTO_NEXT_CHAPTER(11), GOTO_PREVIOUS_CHAPTER(12),
    GOTO_NEXT_BOOK(31), GOTO_PREVIOUS_BOOK(32),
    NAVIGATE_MENU_MAIN(13), NAVIGATE_MENU_OTHER(14),
    NAVIGATE_CONTENTS(15), NAVIGATE_BOOKMARKS(16),
    ADD_BOOKMARK_QUICK(17),
    NAVIGATE_HISTORY(18), GOTO_HISTORY_RECENT(19),
    NAVIGATE_LIBRARY(20),
    NAVIGATE_SETTINGS_MAIN(21), NAVIGATE_SETTINGS_FONTS(22), NAVIGATE_SETTINGS_ACTIONS(23),
    MODE_SWITCH_DAYNIGHT(24), MODE_SWITCH_DICTIONARY(25), MODE_SWITCH_ERRORS(26),
    BRIGHTNESS_INCREASE(27), BRIGHTNESS_DECREASE(28),
    NAVIGATE_MANUAL(29), NAVIGATE_EXIT(30);

    companion object {
        fun getByCode(code: Int): QuickAction {
            // Fast path: the code is used as an index into values(). It matches only while ordinal
            // equals code, which stops at GOTO_NEXT_BOOK (ordinal 13, code 31). So code 13 first
            // finds GOTO_NEXT_BOOK, fails the check and goes on to the scan.
            val result = if (code in 0 until values().size) values()[code] else null
            if (result != null && result.code == code) {
                return result
            }
            //In case ordinal does not anymore correspond to code
            for (action in values()) {
                // Codes are distinct, so the scan finds at most one match.
                if (action.code == code) {
                    return action
                }
            }
            // Unknown codes, including negative ones, fall back to NONE.
            return QuickAction.NONE
        }
    }
}

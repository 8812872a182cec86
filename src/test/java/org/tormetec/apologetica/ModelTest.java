/*
 * Plain JUnit tests, with no Android runtime, of Position's string form, lookup of QuickAction by
 * code, and the Spanish hyphenator's break offsets.
 */
package org.tormetec.apologetica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.tormetec.apologetica.model.Position;
import org.tormetec.apologetica.model.QuickAction;
import org.tormetec.apologetica.util.EsHyphenator;

public class ModelTest {

    @Test
    public void positionParsesItsOwnStringFormAndRefusesAShortOne() {
        // Round trip: a position's string form must parse back into the same chapter, line and
        // index.
        Position position = new Position(new Position(3, 7, 42).toString());
        assertEquals("3;7;42", position.toString());
        assertEquals(7, position.getLineNumber());
        // A string with two fields must throw rather than default the missing one.
        assertThrows(IndexOutOfBoundsException.class, () -> new Position("3;7"));
    }

    @Test
    public void quickActionsAreFoundByCodeEvenWhereCodeAndOrdinalDiffer() {
        assertEquals(QuickAction.GOTO_NEXT_BOOK, QuickAction.Companion.getByCode(31));
        assertEquals(QuickAction.GOTO_PREVIOUS_BOOK, QuickAction.Companion.getByCode(32));
        assertEquals(QuickAction.NAVIGATE_MENU_MAIN, QuickAction.Companion.getByCode(13));
        // An unknown code falls back to NONE instead of throwing.
        assertEquals(QuickAction.NONE, QuickAction.Companion.getByCode(99));
    }

    @Test
    public void spanishHyphenation() {
        EsHyphenator hyphenator = new EsHyphenator(true);
        assertArrayEquals(new int[]{2}, hyphenator.hyphenateWord("casa"));
        assertArrayEquals(new int[0], hyphenator.hyphenateWord("sol"));
        assertArrayEquals(new int[0], hyphenator.hyphenateWord("trans"));
        // Each number is a character offset where the word may break: ex(2) tra(5) or(7) di(9)
        // na(11) ria(14) men(17) te.
        assertArrayEquals(new int[]{2, 5, 7, 9, 11, 14, 17}, hyphenator.hyphenateWord("extraordinariamente"));
        assertArrayEquals(new int[]{2}, hyphenator.hyphenateWord("inútil"));
        // The constructor flag alone moves the break in "inútil" from offset 2 to 3.
        assertArrayEquals(new int[]{3}, new EsHyphenator(false).hyphenateWord("inútil"));
    }
}

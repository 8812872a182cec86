/*
 * Reads and writes the reader settings, the tap and volume-key actions, the current book and the
 * per-book positions in the app's default SharedPreferences. Each call fetches the preferences
 * again, and every write goes through apply(), so saving does not block the caller. The load and
 * save methods share key names: saveTextSize and saveAction write keys that loadSettings and
 * loadActions read, so renaming a key on one side leaves the stored values unread.
 */
package org.tormetec.apologetica.util

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.preference.PreferenceManager

import org.tormetec.apologetica.model.OptionsActions
import org.tormetec.apologetica.model.OptionsMain
import org.tormetec.apologetica.model.Position
import org.tormetec.apologetica.model.QuickAction
import org.tormetec.apologetica.model.ReaderZone

/**
 * Singleton class that loads and saves all basic app options and mode/book variables
 */
object OptionsManager {

    /**
     * Retrieves preferences instance
     * @param context - current context
     * @return Preferences instance
     */
    private fun getPreferences(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * Loads current settings from Preferences
     * @return Current settings
     */
    fun loadSettings(context: Context): OptionsMain {
        val prefs = getPreferences(context)

        // Each field falls back to its default when its key is absent. Numeric options are stored
        // as strings and parsed here, so a stored value that is not a number makes toFloat or
        // toInt throw NumberFormatException.
        val options = OptionsMain()
        // Colours are stored as ints, and the defaults come from parsing hex strings such as
        // "#cfbf9e" for the day background.
        options.fc_back_color_day = prefs.getInt("fc_back_color_day", Color.parseColor("#cfbf9e"))
        options.fc_back_color_night = prefs.getInt("fc_back_color_night", Color.parseColor("#000000"))
        options.fc_text_color_day = prefs.getInt("fc_text_color_day", Color.parseColor("#000000"))
        options.fc_text_color_night = prefs.getInt("fc_text_color_night", Color.parseColor("#dddddd"))
        options.fc_text_color_cinnabar = prefs.getInt("fc_text_color_cinnabar", Color.parseColor("#6d4c41"))
        options.fc_other_color_service = prefs.getInt("fc_other_color_service", Color.parseColor("#6d4c41"))
        options.fc_text_face = prefs.getString("fc_text_face", "Roboto-Regular") ?: "Roboto-Regular"
        options.fc_text_bold = prefs.getString("fc_text_bold", "Roboto-Bold") ?: "Roboto-Bold"
        options.fc_text_italic = prefs.getString("fc_text_italic", "Roboto-Italic") ?: "Roboto-Italic"
        options.fc_text_title = prefs.getString("fc_text_title", "RobotoSlab-Bold") ?: "RobotoSlab-Bold"
        options.fc_text_size = prefs.getString("fc_text_size", "18")?.toFloat() ?: 18f
        // The stored size is density-independent, and multiplying by the screen density converts
        // it to pixels. For example, "18" at density 2.0 gives 36. saveTextSize performs the
        // inverse.
        options.fc_text_size *= context.resources.displayMetrics.density
        options.fc_text_spacing = prefs.getString("fc_text_spacing", "1.2")?.toFloat() ?: 1.2f
        options.orientation = prefs.getString("orientation", "0")?.toInt() ?: 0
        options.animation = prefs.getBoolean("animation", true)
        options.hyphenateMode = prefs.getString("hyphenate_mode", "2")?.toInt() ?: 2
        options.fillLine = prefs.getBoolean("fill_line", true)
        options.colPort = prefs.getString("columns_port", "1")?.toInt() ?: 1
        options.colLand = prefs.getString("columns_land", "2")?.toInt() ?: 1

        return options
    }

    /**
     * Loads current Action settings from Preferences
     * @return Current Settings
     */
    fun loadActions(context: Context): OptionsActions {
        val prefs = getPreferences(context)

        // Key suffixes name the zone by row (t, m, b) and column (l, c, r) and must match the
        // slots written by saveAction. Each default code applies until the user saves an action
        // for that zone.
        val actions = OptionsActions()
        actions.actionsShort[ReaderZone.BOTTOM_LEFT] = QuickAction.getByCode(prefs.getInt("act_short_bl", 2))
        actions.actionsShort[ReaderZone.BOTTOM] = QuickAction.getByCode(prefs.getInt("act_short_bc", 1))
        actions.actionsShort[ReaderZone.BOTTOM_RIGHT] = QuickAction.getByCode(prefs.getInt("act_short_br", 1))
        actions.actionsShort[ReaderZone.LEFT] = QuickAction.getByCode(prefs.getInt("act_short_ml", 2))
        actions.actionsShort[ReaderZone.CENTER] = QuickAction.getByCode(prefs.getInt("act_short_mc", 13))
        actions.actionsShort[ReaderZone.RIGHT] = QuickAction.getByCode(prefs.getInt("act_short_mr", 1))
        actions.actionsShort[ReaderZone.TOP_LEFT] = QuickAction.getByCode(prefs.getInt("act_short_tl", 2))
        actions.actionsShort[ReaderZone.TOP] = QuickAction.getByCode(prefs.getInt("act_short_tc", 2))
        actions.actionsShort[ReaderZone.TOP_RIGHT] = QuickAction.getByCode(prefs.getInt("act_short_tr", 1))

        actions.actionsLong[ReaderZone.BOTTOM_LEFT] = QuickAction.getByCode(prefs.getInt("act_long_bl", 2))
        actions.actionsLong[ReaderZone.BOTTOM] = QuickAction.getByCode(prefs.getInt("act_long_bc", 1))
        actions.actionsLong[ReaderZone.BOTTOM_RIGHT] = QuickAction.getByCode(prefs.getInt("act_long_br", 1))
        actions.actionsLong[ReaderZone.LEFT] = QuickAction.getByCode(prefs.getInt("act_long_ml", 2))
        actions.actionsLong[ReaderZone.CENTER] = QuickAction.getByCode(prefs.getInt("act_long_mc", 20))
        actions.actionsLong[ReaderZone.RIGHT] = QuickAction.getByCode(prefs.getInt("act_long_mr", 1))
        actions.actionsLong[ReaderZone.TOP_LEFT] = QuickAction.getByCode(prefs.getInt("act_long_tl", 2))
        actions.actionsLong[ReaderZone.TOP] = QuickAction.getByCode(prefs.getInt("act_long_tc", 2))
        actions.actionsLong[ReaderZone.TOP_RIGHT] = QuickAction.getByCode(prefs.getInt("act_long_tr", 1))

        // This map is keyed by button: true for volume up, false for volume down, matching the
        // keys used by saveVolumeAction.
        actions.actionsVolume[true] = QuickAction.getByCode(prefs.getInt("act_volume_up", 4))
        actions.actionsVolume[false] = QuickAction.getByCode(prefs.getInt("act_volume_dn", 3))

        return actions
    }

    /**
     * Checks if the App has already been initialized
     * @return true if it was, and false otherwise
     */
    fun isInitialized(context: Context): Boolean {
        // Only the presence of the key is checked, so the stored value does not matter.
        return getPreferences(context).contains("initialized")
    }

    /**
     * Marks App as initialized
     */
    fun setInitialized(context: Context) {
        getPreferences(context).edit().putBoolean("initialized", true).apply()
    }

    /**
     * Saves current textSize
     * @param newSize - new textSize
     */
    fun saveTextSize(context: Context, newSize: Float) {
        // Dividing by density converts pixels back to the unit loadSettings expects, and rounding
        // keeps a whole number. For example, 37 px at density 2.0 becomes 18.5, which is stored as
        // "19".
        val size = Math.round(newSize / context.resources.displayMetrics.density).toString()
        getPreferences(context).edit().putString("fc_text_size", size).apply()
    }

    /**
     * Saves current book ID
     * @param bookId - book id
     */
    fun saveCurrentBookId(context: Context, bookId: Int) {
        val prefs = getPreferences(context).edit()
        prefs.putInt("current_book_id", bookId).apply()
    }

    /**
     * Loads current book ID
     * @return Book ID
     */
    fun loadCurrentBookId(context: Context): Int {
        // Returns -1 when no book id has been saved.
        return getPreferences(context).getInt("current_book_id", -1)
    }

    /**
     * Saves current book position
     * @param position - book position
     */
    fun saveBookPosition(context: Context, bookId: Int, position: Position) {
        val prefs = getPreferences(context).edit()
        // %03d zero-pads the id, so book 7 is stored under "book_position_007" and book 1234 under
        // "book_position_1234".
        prefs.putString(String.format("book_position_%03d", bookId), position.toString()).apply()
    }

    /**
     * Loads current book position
     * @return Book position
     */
    fun loadBookPosition(context: Context, bookId: Int): Position {
        val prefs = getPreferences(context)
        // The stored text goes to Position's String constructor, so it must stay in the format
        // toString() writes. "-1;-1;0" is used when the book has no saved position.
        val position = prefs.getString(String.format("book_position_%03d", bookId), "-1;-1;0") ?: "-1;-1;0"
        return Position(position)
    }

    /**
     * Saves QuickAction
     * @param isLong - whether it's for longtap or not
     * @param zone - on Screen Zone
     * @param action - Desired Action
     */
    fun saveAction(context: Context, isLong: Boolean, zone: ReaderZone, action: QuickAction) {
        // Because this when is used as an expression, it must cover every ReaderZone, so a new
        // zone will not compile until it gets a slot here.
        val slot = when (zone) {
            ReaderZone.TOP -> "tc"
            ReaderZone.TOP_RIGHT -> "tr"
            ReaderZone.RIGHT -> "mr"
            ReaderZone.BOTTOM_RIGHT -> "br"
            ReaderZone.BOTTOM -> "bc"
            ReaderZone.BOTTOM_LEFT -> "bl"
            ReaderZone.LEFT -> "ml"
            ReaderZone.TOP_LEFT -> "tl"
            ReaderZone.CENTER -> "mc"
        }

        // A long tap on CENTER produces "act_long_mc", the key loadActions reads with default code
        // 20.
        val key = String.format("act_%s_%s", if (isLong) "long" else "short", slot)
        getPreferences(context).edit().putInt(key, action.code).apply()
    }

    /**
     * Saves QuickAction for VolumeButton
     * @param isUp - if Action is for Volume-Up (true) or Volume-Down (false) button
     * @param action - Desired Action
     */
    fun saveVolumeAction(context: Context, isUp: Boolean, action: QuickAction) {
        // Produces "act_volume_up" or "act_volume_dn", the two keys loadActions reads.
        val key = String.format("act_volume_%s", if (isUp) "up" else "dn")
        getPreferences(context).edit().putInt(key, action.code).apply()
    }
}

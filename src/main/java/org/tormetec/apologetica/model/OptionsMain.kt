/*
 * Holds the reader's display settings as public mutable fields: layout, hyphenation, colours, font
 * names, text size and line spacing. The daytime flag picks between the day and night colours.
 */
package org.tormetec.apologetica.model

import android.graphics.Color

class OptionsMain {
    @JvmField var fillLine = false
    @JvmField var orientation = 0
    @JvmField var animation = true
    @JvmField var colPort = 1
    @JvmField var colLand = 2
    @JvmField var hyphenateMode = 2
    @JvmField var fc_back_color_day = Color.parseColor("#cfbf9e")
    @JvmField var fc_back_color_night = Color.BLACK
    @JvmField var fc_text_color_day = Color.BLACK
    @JvmField var fc_text_color_night = -0x222223
    @JvmField var fc_text_color_cinnabar = Color.parseColor("#6d4c41")
    // Цвет для других элементов
    @JvmField var fc_other_color_service = Color.parseColor("#6d4c41")
    /**
     * This colour and the two below are val, so unlike the other settings they can't be
     * reassigned.
     */
    @JvmField val fc_text_color_selected = -0x5FE0
    // Цвет текста для ссылок на словарь
    @JvmField val fc_text_color_dict = -0x3F7F01
    // цвет текста ошибок
    @JvmField val fc_text_color_error = -0x7F80
    // шрифты
    @JvmField var fc_text_face = "Roboto-Regular"
    @JvmField var fc_text_bold = "Roboto-Bold"
    @JvmField var fc_text_italic = "Roboto-Italic"
    @JvmField var fc_text_title = "RobotoSlab-Bold"
    // Размер текста
    @JvmField var fc_text_size = 18f
    // Отношение интерлиньяжа к кеглю
    @JvmField var fc_text_spacing = 1.25f
    @JvmField var daytime = true

    /**
     * Returns the day colour while daytime is true and the night colour otherwise; fc_text_color
     * works the same way.
     */
    fun fc_back_color() = if (daytime) fc_back_color_day else fc_back_color_night

    fun fc_text_color() = if (daytime) fc_text_color_day else fc_text_color_night
}

package org.tormetec.apologetica.model

class OptionsActions {
    val actionsShort: MutableMap<ReaderZone, QuickAction> = mutableMapOf()
    val actionsLong: MutableMap<ReaderZone, QuickAction> = mutableMapOf()
    /**
     * true is the volume-up button, false the volume-down button.
     */
    val actionsVolume: MutableMap<Boolean, QuickAction> = mutableMapOf()
}

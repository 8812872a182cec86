package org.tormetec.apologetica.activity

/**
 * Request code; it must differ from this activity's other request codes.
 */
private const val REQUEST_LIBRARY = 287

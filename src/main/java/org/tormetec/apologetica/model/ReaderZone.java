package org.tormetec.apologetica.model;

/** 9 areas on a reader screen */
public enum ReaderZone {
	/**
	 * Edge zones run clockwise from TOP; CENTER is last, so reordering changes ordinal values.
	 */
	TOP, TOP_RIGHT, RIGHT, BOTTOM_RIGHT, BOTTOM, BOTTOM_LEFT, LEFT, TOP_LEFT, CENTER;
}

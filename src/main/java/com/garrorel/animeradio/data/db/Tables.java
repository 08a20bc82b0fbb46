/*
 * SQLite table names as string constants, so code that builds queries refers to each table through
 * one shared spelling.
 */
package com.garrorel.animeradio.data.db;

public final class Tables {

	public static final String ATTRIBUTES = "ATTRIBUTES";
	public static final String ITEMS = "ITEMS";
	public static final String ITEMS_AUTHORS = "ITEMS_AUTHORS";
	public static final String AUTHORS = "AUTHORS";
	public static final String DESCRIPTIONS = "DESCRIPTIONS";
	public static final String CATEGORIES = "CATEGORIES";
	public static final String FILES = "FILES";
}

/*
 * Column names for the catalog database tables, kept as constants so SQL building and cursor
 * lookups use a single spelling.
 */
package com.garrorel.animeradio.data.db;

public final class TableColumns {

	/**
	 * Named _id because Android's CursorAdapter requires a column with exactly that name in any
	 * cursor it binds.
	 */
	public static final String _ID = "_id";

	public static final String KEY = "key";

	/**
	 * A separate column from the _id row key.
	 */
	public static final String ID = "id";
	public static final String TITLE = "title";
	public static final String TITLE_FOR_SEARCH = "titleForSearch";
	public static final String AUTHOR_ID = "authorId";
	public static final String FULL_TEXT = "fullText";
	public static final String SIZE = "size";
	public static final String ADD_DATE = "addDate";
	public static final String DURATION = "duration";
	public static final String PARENT_ID = "parentId";
	public static final String ITEM_ID = "itemId";
	public static final String VALUE = "value";
	public static final String ORDER = "order";
	public static final String END_DATE = "endDate";
	public static final String STATUS = "status";
	public static final String LAST_USE_DATE = "lastUseDate";
	public static final String CATEGORY_ID = "categoryId";
	public static final String LINK = "link";

}

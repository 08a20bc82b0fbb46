package com.garrorel.utils;

import java.util.List;

public class ListUtils {

	/** Returns the last element, or null for an empty list. */
	public static <T> T getLast(List<T> list) {
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}
}

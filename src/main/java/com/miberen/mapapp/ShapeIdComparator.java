/*
 * Treats two ShapeInfo entries as the same item when their ids are equal, for use with
 * ComparatorList.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.util.ComparatorList;

final class ShapeIdComparator<T> implements ComparatorList.ItemComparator<ShapeInfo> {
	public static final ShapeIdComparator INSTANCE = new ShapeIdComparator();

	@Override
	public final boolean matches(ShapeInfo first, ShapeInfo second) {
		return first.id == second.id;
	}
}

/*
 * Integer resource ids kept as compile-time constants, grouped into nested classes for product
 * entries and animations.
 */
package com.miberen.resids;

/**
 * Resource identifiers of this library.
 */
public final class ResIds {

	public final static class ProductIds {

		public final static int banner_gopro = 2131427379;

		public final static int adfree = 2131427376;
	}


	public final static class AnimationIds {
		public final static int push_bottom_in = 2130771991;
		public final static int push_bottom_out = 2130771992;
	}
}

package com.miberen.mapapp;

/**
 * The hosting activity for the RouteListFragment.
 * 
 *
 */
public final class P2PRouteListFragmentActivity extends AbstractFolderSelectActivity {
	/**
	 * Supplies the route list as the fragment the base activity shows.
	 */
	@Override
	public BaseListFragment<?> createFragment() {
		return new RouteListFragment();
	}
}

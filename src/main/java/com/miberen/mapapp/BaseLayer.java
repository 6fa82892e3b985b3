package com.miberen.mapapp;

/**
 * Base class with empty hooks for subclasses to override.
 */
abstract class BaseLayer {

	/**
	 * The enabled flag is ignored here.
	 */
	BaseLayer(boolean enabled) {
	}
    
    void configure(final int visibleWidth, final int visibleHeight,
            final int screenCenterX) {
        
    }
    
    void reset() {
        
    }
}

package com.miberen.mapapp.util;

import java.util.ArrayList;

/**
 * Thread unsafe object pool.
 * <p>
 * Not a object pool as sych ... simply for avoing allocations and reusing objects.
 * </p>
 *
 */
public class ObjectPool<T> {

    public interface Factory<T> {
        /**
         * Create instance
         *
         * @return the instance.
         */
        T create();
    }

    /* the inner pool **/
    private ArrayList<T> pool;

    /* the factory for creating new instances if needed **/
    private final Factory<T> factory;

    /* internal index counter **/
    private int nextIndex;

    /**
     * Creates an empty object pool.
     *
     * @param factory   the factory for creating new instances, must not be null
     */
    public ObjectPool(Factory<T> factory) {
        this.pool = new ArrayList<>();
        this.factory = factory;
    }
    
    /** Reset the counter on the object pool. **/
    public void reset() {
    	// Pooled objects are kept and handed out again. Callers must re-initialize them.
    	nextIndex = 0;
    }
    
    /**
     * Get the next object from the pool. If all pooled objects are already in use, a new one is created
     * and added to the pool.
     *
     * @return the next object.
     */
    public T next() {
    	T p;
    	
    	final int size = pool.size();
    	if (nextIndex < size) {
    		p = pool.get(nextIndex);
    	} else {
    		p = factory.create();
    		// Inserting at 0 keeps nextIndex equal to the new size after the increment. After reset, the
    		// newest object comes back first.
    		pool.add(0, p);
    	}
    	nextIndex++;
    	
        return p;
    }
}

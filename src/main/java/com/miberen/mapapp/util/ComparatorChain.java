package com.miberen.mapapp.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 *
 * A ComparatorChain is a {@link Comparator} that wraps one or more Comparators in sequence. The ComparatorChain
 * calls each Comparator in sequence until either 1) any Comparator returns a non-zero result
 * (and that result is then returned), or 2) the ComparatorChain is exhausted (and zero is
 * returned).
 * <p>
 * This class is not safe for multi-threaded use without external synchronisation.
 */
public class ComparatorChain<T> implements Comparator<T> {

    /** The underlying list of comparators. */
    protected List<Comparator<T>> comparators = null;
    /** Order - false = ascend, true = descend */
    protected BitSet reverseSort = null;
    /** Whether the chain has been "locked". */
    protected boolean locked = false;

    /**
     * Starts empty; at least one comparator must be added before the first compare.
     */
    public ComparatorChain() {
        this(new ArrayList<Comparator<T>>(), new BitSet());
    }

    /**
     * Construct a ComparatorChain from the Comparators and BitSet.
     * The first comparator in the List will be the first Comparator in the chain.
     *
     * @param list The list of Comparators.
     * @param bSortFlags BitSet to indicate "reverse sort" order
     */
    public ComparatorChain(List<Comparator<T>> list, BitSet bSortFlags) {
        // Both are kept as given, not copied, so later edits through the caller's references
        // change this chain even after it is locked.
        comparators = list;
        reverseSort = bSortFlags;
    }

    /**
     * Add a comparator to the end of the chain using the natural sort order.
     *
     * @param comparator Comparator with the natural sort order of this
     */
    public void addComparator(Comparator<T> comparator) {
        addComparator(comparator, false);
    }

    /**
     * Add a Comparator to the end of the chain using the given sort order.
     *
     * @param comparator Comparator to add to the end of the chain
     * @param reverse false = forward sort order; true = reverse sort order
     */
    public void addComparator(Comparator<T> comparator, boolean reverse) {
        checkNotLocked();
        comparators.add(comparator);
        if (reverse) {
            // The bit index equals the comparator's position in the list; forward entries leave
            // their bit clear.
            reverseSort.set(comparators.size() - 1);
        }
    }

    /**
     * @see java.util.Comparator#compare
     */
    @Override
    public int compare(T o1, T o2) {
        // The first comparison locks the chain; an empty chain throws
        // UnsupportedOperationException here, and every later addComparator throws too.
        if (!locked) {
            checkNotEmpty();
            locked = true;
        }

        int retval = 0;
        Iterator<Comparator<T>> comparatorIter = comparators.iterator();
        int comparatorIndex = 0;
        while (comparatorIter.hasNext()) {
            Comparator<T> comparator = comparatorIter.next();
            retval = comparator.compare(o1, o2);
            if (retval != 0) {
                // invert the order if it is a reverse sort
                if (reverseSort.get(comparatorIndex)) {
                    // Only the deciding result is inverted. A result of Integer.MIN_VALUE stays
                    // negative, since negating it overflows back to itself.
                    retval *= -1;
                }
                break;
            }

            comparatorIndex++;
        }

        // 0 when every comparator reports equality.
        return retval;

    }

    /**
     * Determine if modifications can still be made to the ComparatorChain.
     * ComparatorChains cannot be modified once they have performed a comparison.
     *
     * @throws UnsupportedOperationException if the chain has been locked
     */
    private void checkNotLocked() {
        if (locked) throw new UnsupportedOperationException("Comparator ordering cannot be changed after the first comparison is performed");
    }

    /**
     * Check whether the ComparatorChain contains any Comparators.
     *
     * @throws UnsupportedOperationException if the ComparatorChain does not contain at least one Comparator
     */
    private void checkNotEmpty() {
        if (comparators.size() == 0) throw new UnsupportedOperationException("ComparatorChains must contain at least one Comparator");
    }
}

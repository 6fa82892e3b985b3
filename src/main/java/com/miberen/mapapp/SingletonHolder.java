/*
 * Lazily creates one value from an argument with a creator function, using double-checked locking
 * on a volatile field so that concurrent first calls build it once. reset clears the value so the
 * next call builds it again.
 */
package com.miberen.mapapp;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public class SingletonHolder<T, A> {
	private Function1<? super A, ? extends T> creator;
	private volatile T value;

	public SingletonHolder(Function1<? super A, ? extends T> creator) {
		super();
		Intrinsics.checkParameterIsNotNull(creator, "creator");
		this.creator = creator;
	}

	public T getInstance(A arg) {
		// The fast path reads the volatile value without locking; once a value exists the argument
		// is ignored.
		T current = this.value;
		if (current != null) {
			return current;
		} else {
			T created;
			synchronized (this) {
				// Re-read under the lock because another thread may have created the value after
				// the first check.
				created = this.value;
				if (created == null) {
					Function1<? super A, ? extends T> factory = this.creator;
					if (factory == null) {
						Intrinsics.throwNpe();
					}
					created = factory.invoke(arg);
					this.value = created;
				}
			}

			return created;
		}
	}

	public void clear() {
		synchronized (this) {
			if (this.value != null) {
				T valueToRecycle = this.value;
			}
		}
	}

	public T get(A arg) {
		return getInstance(arg);
	}

	public T create(A arg) {
		return getInstance(arg);
	}

	/**
	 * Drops the instance (e.g. after a restore replaced the database files); the next call creates
	 * a new one with the kept creator.
	 */
	public void reset() {
		synchronized (this) {
			this.value = null;
		}
	}

	protected final T getValue() {
		return this.value;
	}

}

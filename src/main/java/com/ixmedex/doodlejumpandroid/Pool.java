package com.ixmedex.doodlejumpandroid;

import java.util.ArrayList;

/**
 * Keeps freed objects for reuse so input events don't allocate on every touch. Not synchronized:
 * OpenGLSurfaceView only uses its pools while holding its own lock.
 */
public class Pool<T> {
	public interface PoolObjectFactory<T> {
		public T createObject();
	}

	private final ArrayList<T> freeObjects;
	private final PoolObjectFactory<T> factory;
	private final int maxSize;

	public Pool(int maxSize, PoolObjectFactory<T> factory) {
		this.maxSize = maxSize;
		this.factory = factory;
		this.freeObjects = new ArrayList<T>(maxSize);
	}

	// A freed object if there is one, else a new one from the factory.
	public T obtain() {
		int size = freeObjects.size();
		if (size == 0)
			return factory.createObject();
		return freeObjects.remove(size - 1);
	}

	// Objects beyond maxSize are left to the garbage collector.
	public void free(T object) {
		if (freeObjects.size() < maxSize)
			freeObjects.add(object);
	}
}

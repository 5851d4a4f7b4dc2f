/*
 * Keeps reusable objects in per-key queues, so callers can take one with get and hand it back with
 * pool instead of allocating a new one. Each key's queue holds at most the count given to the
 * constructor.
 */
package com.rennebex.lib.common;

import android.util.SparseArray;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class BufferPool<E> {

	private SparseArray<ConcurrentLinkedQueue<E>> dataPool = new SparseArray<ConcurrentLinkedQueue<E>>();
	private final int MAX_BUFFER_COUNT;
	
	public BufferPool(int max_length){
		MAX_BUFFER_COUNT=max_length;
	}

	/**
	 * Null buffers are ignored, and once a key's queue is full, further buffers are dropped rather
	 * than queued.
	 */
	public void pool(int key, E buffer) {
		if(buffer==null)
			return;
		ConcurrentLinkedQueue<E> bufferList = dataPool.get(key);
		if (bufferList == null) {
			bufferList = new ConcurrentLinkedQueue<E>();
			dataPool.put(key, bufferList);
		}
		if (bufferList.size() < MAX_BUFFER_COUNT) {
			bufferList.add(buffer);
		}
	}

	/**
	 * Returns null when the key has never been pooled or its queue is empty, so the caller must
	 * then allocate its own buffer.
	 */
	public E get(int key) {
		ConcurrentLinkedQueue<E> bufferList = dataPool.get(key);
		if (bufferList != null && bufferList.size() > 0) {
			return bufferList.poll();
		} else {
			return null;
		}
	}

}

/*
 * Keeps a stack of reusable blocks of one fixed array size, creating a new one only when acquire
 * finds the pool empty.
 */
package yuku.perekammp3.util;

import java.util.ArrayList;

public class BlockArrayPool {
	private static final String TAG = BlockArrayPool.class.getSimpleName();
	
	private int allocCount = 0;
	
	private final int arraySize;
	private final ArrayList pool;

	public BlockArrayPool(int arraySize) {
		this.arraySize = arraySize;
		pool = new ArrayList(32);
	}
	
	public synchronized Block acquire(int id) {
		if (pool.size() == 0) {
			allocCount++;
			AppLog.d(TAG, "allocating new block, max size: " + allocCount);
			pool.add(new Block(id, arraySize));
		}

		Block r = (Block) pool.remove(pool.size() - 1);
		// A reused block still carries its previous id, so acquire always overwrites it.
		r.id = id;
		return r;
	}
	
	public synchronized void release(Block block) {
		block.reset();
		pool.add(block);
	}
}

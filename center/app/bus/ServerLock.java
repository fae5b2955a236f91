/*
 * Gives each server id its own reentrant lock, created on first use and kept in a map guarded by
 * the class monitor. It traces each acquire and release to the log. unlock must run on the thread
 * that called lock for that id, or ReentrantLock throws IllegalMonitorStateException.
 */
package bus;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import play.Logger;

public class ServerLock extends ReentrantLock {
	
	private static final Map<String, ServerLock> instances = new LinkedHashMap<>();
	
	private synchronized static ServerLock get(String serverId) {
		ServerLock result = instances.get(serverId);
		if (result == null) {
			result = new ServerLock();
			instances.put(serverId, result);
		}
		return result;
	}
	
	public static void lock(String serverId) {
		ServerLock lock = get(serverId);
		// The lock's inherited toString adds its state, such as unlocked or locked by a named
		// thread, to the trace.
		Logger.trace("Locking server %s (%s)...", serverId, lock);
		lock.lock();
		Logger.trace("Locked server %s (%s).", serverId, lock);
	}
	
	public static void unlock(String serverId) {
		ServerLock lock = get(serverId);
		Logger.trace("Unlocking server %s (%s).", serverId, lock);
		lock.unlock();
		Logger.trace("Unlocked server %s (%s).", serverId, lock);
	}
	
	private ServerLock() {
	}
	
}

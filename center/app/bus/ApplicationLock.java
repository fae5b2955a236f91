/*
 * Keeps one reentrant lock per application id in a shared map, creating it on first use under the
 * class monitor. Callers pair lock and unlock by the same id. lockAll takes every lock known at
 * that moment in creation order, and unlockAll releases only those the calling thread holds.
 */
package bus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import jobs.LocksDebugger;

public class ApplicationLock extends ReentrantLock {
	
	private static final Map<String, ApplicationLock> instances = new LinkedHashMap<>();
	
	/**
	 * Lookup and creation share the class monitor, so two threads asking for a new id at once get
	 * the same lock object.
	 */
	private synchronized static ApplicationLock get(String applicationId) {
		ApplicationLock result = instances.get(applicationId);
		if (result == null) {
			result = new ApplicationLock();
			instances.put(applicationId, result);
		}
		return result;
	}
	
	public static void lock(String applicationId) {
		// Runs before acquiring, while this call holds nothing yet.
		LocksDebugger.expectNoLocks();
		get(applicationId).lock();
	}
	
	public static void unlock(String applicationId) {
		get(applicationId).unlock();
	}
	
	private ApplicationLock() {
	}
	
	/**
	 * The copy is made under the class monitor, so the loops never iterate the live map; locks
	 * created after the copy are skipped.
	 */
	private synchronized static List<ApplicationLock> snapshot() {
		return new ArrayList<>(instances.values());
	}
	
	public static void lockAll() {
		for (ApplicationLock lock : snapshot()) {
			lock.lock();
		}
	}
	
	public static void unlockAll() {
		for (ApplicationLock lock : snapshot()) {
			// Each held lock is released once, so one that this thread holds twice stays held
			// once.
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
	}
	
}

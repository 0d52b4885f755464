package net.zalvovan.crash.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores threadId and HTTP request and response bound to the thread
 */
class RecordRegistry {
	private Map<Long, NetworkBreadcrumb> records;

	static RecordRegistry getInstance() {
		if( InstanceHolder.instance == null ) {
			InstanceHolder.instance = new RecordRegistry();
		}
		return InstanceHolder.instance;
	}

	void removeRecord(long threadId) {
		records.remove(threadId);
	}

	void putRecord(long threadId, NetworkBreadcrumb record) {
		records.put(threadId, record);
	}

	NetworkBreadcrumb getRecord(long threadId) {
		return records.get(threadId);
	}

	private static class InstanceHolder {
		private static RecordRegistry instance = null;
	}

	private RecordRegistry() {
		records = new ConcurrentHashMap<Long, NetworkBreadcrumb>();
	}
}

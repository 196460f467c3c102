/*
 * Keeps one process-wide concurrent map from string keys to blocking string queues, reached
 * through a single lazily created instance whose getter returns the live map.
 */
package squirrel.wpcf.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class AtomClass {

	/**
	 * Loaded only on the first newInstance call, so class initialization creates the instance once
	 * and thread-safely.
	 */
	private static class AtomClassHolder {
		public static AtomClass instance = new AtomClass();
	}

	private AtomClass() {

	}

	public static AtomClass newInstance() {
		return AtomClassHolder.instance;
	}
	
	/**
	 * Static, so every caller of getMap shares and changes this same map.
	 */
	private static Map<String, LinkedBlockingQueue<String>> map = new ConcurrentHashMap<String, LinkedBlockingQueue<String>>();
	
	public Map<String, LinkedBlockingQueue<String>> getMap() {
		return map;
	}

	public static void main(String[] args) {

		AtomClass atomClass = AtomClass.newInstance();

		Map<String, LinkedBlockingQueue<String>> teacherBindMap = atomClass.getMap();
				
		teacherBindMap.put("aa", new LinkedBlockingQueue<>());
		

	}
}

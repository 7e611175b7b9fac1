/*
 * Supplies CommonLog objects. Both createLog methods return one shared instance, created lazily,
 * and set its tag on every call, so the tag of the latest call applies to every holder of that
 * instance; createNewLog instead returns a separate instance with its own tag.
 */
package org.cybergarage.util;

public class LogFactory {
	
	private static final String TAG = "all_share";
	
	private static CommonLog log = null;

	public static CommonLog createLog() {
		if(log == null) {
			log = new CommonLog();
		}
		log.setTag(TAG);
		return log;
	}
	
	public static CommonLog createLog(String tag) {
		if(log == null) {
			log = new CommonLog();
		}
		if(tag != null && tag.length() > 0) {
			log.setTag(tag);
		} else {
			log.setTag(TAG);
		}
		return log;
	}
	
	public static CommonLog createNewLog(String tag) {
		CommonLog logobj = new CommonLog();
		logobj.setTag(tag);
		return logobj;
	}
	
	
}

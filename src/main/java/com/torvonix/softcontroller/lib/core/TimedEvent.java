/*
 * Two events with the same code count as equal only within one second of this event's timestamp.
 */
package com.torvonix.softcontroller.lib.core;

final class TimedEvent {
	long timestamp;
	int code;
	@Override
	public final boolean equals(Object o) {
		TimedEvent other = (TimedEvent) o;
		if (other.code == this.code) {
			if (System.currentTimeMillis() - timestamp < 1000){
				return true;
			}
		}
		return false;
	}
}

package org.cybergarage.util;

/**
 * The tag holder LogFactory hands out.
 */
public class CommonLog {
	private String tag;

	public void setTag(String tag) {
		this.tag = tag;
	}
}

/*
 * Lists source kinds, each with a string tag; fromValue matches tags exactly, case included, and
 * returns null when none matches.
 */
package com.torvonix.softcontroller.model;

public enum SourceType {
	VOICE_SEARCH("voice_search"), VANILLA("vanilla"), MEDIA_CAST("media_cast"), STREAM_VOICE(
			"streamVoice");

	public String value;

	private SourceType(String tag) {
		value = tag;
	}

	public static SourceType fromValue(String source) {
		for (SourceType type : SourceType.values()) {
			if (type.value.equals(source))
				return type;
		}
		return null;
	}

}

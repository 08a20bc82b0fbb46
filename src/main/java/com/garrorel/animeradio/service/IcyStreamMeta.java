package com.garrorel.animeradio.service;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IcyStreamMeta {

	private static final Pattern META_PAIR = Pattern.compile("(\\w+)='(.*?)';");

	/**
	 * Splits an ICY metadata block into its key/value pairs, e.g.
	 * "StreamTitle='A - B';StreamUrl='';" gives StreamTitle=A - B and StreamUrl="". A quote inside
	 * a value is kept as long as it is not followed by ";".
	 */
	public static Map<String, String> parseMetadata(String metaString) {
		Map<String, String> metadata = new HashMap<String, String>();
		Matcher matcher = META_PAIR.matcher(metaString);
		while (matcher.find()) {
			metadata.put(matcher.group(1), matcher.group(2));
		}
		return metadata;
	}

}

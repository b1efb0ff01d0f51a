/*
 * Part of the replacement for the app's PHP backend (see BackendServer): a tiny multipart/form-data
 * reader, enough for the bodies HttpClient's MultipartEntity (BROWSER_COMPATIBLE) and curl -F send.
 * Every part is kept as text (fields) and as bytes (files), by its name.
 */
package com.sybevia.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {

	private Multipart() {
	}

	static void parse(byte[] body, String contentType, Map<String, String> fields, Map<String, byte[]> files) {
		String boundary = param(contentType, "boundary");
		if (boundary == null)
			return;
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, Arrays.copyOfRange(next, 2, next.length), 0);
		while (pos >= 0) {
			int start = pos + next.length - 2;
			if (start + 1 >= body.length || body[start] == '-' && body[start + 1] == '-')
				return;
			start += 2;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0)
				return;
			int end = indexOf(body, next, headEnd + 4);
			if (end < 0)
				return;
			String name = param(new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1), "name");
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
			if (name != null) {
				fields.put(name, BackendServer.text(data));
				files.put(name, data);
			}
			pos = end + 2;
		}
	}

	/** The value of key=value or key="value" in a header, or null. */
	static String param(String header, String key) {
		Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"?([^\";\\r\\n]*)\"?").matcher(header);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}
}

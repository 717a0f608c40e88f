/*
 * Shared steps of a TRES exchange, used by TresEncryption and the record contexts. values joins
 * the values with # into one form field. exchange posts the form and pairs the answer lines with
 * the keys in their iteration order. A transport failure, a non-200 status or a line count that
 * differs from the key count becomes one error line given to every key. Callers detect failures
 * through ERROR_PREFIX, whose lines errors collects.
 */
package nl.dorvolio.syrira.pvm.services.tres;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.syrira.core.util.http.HttpProxyClient;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Base of a TRES exchange: POSTs "#"-separated values as form data and maps the answer lines (one per value, in
 * order) back to their keys. A failed exchange answers "[TRES-ERROR:500]_message" for every key.
 */
class TresPost {
	private static final Logger LOG = Logger.getLogger(TresPost.class);
	static final String ERROR_PREFIX = "[TRES-ERROR:";

	static String toUTF8UrlEncoded(String s) {
		// Null becomes an empty field rather than the text "null".
		return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * E.g. values a and b give "&values=a%23b", since # itself is URL-encoded.
	 */
	static String values(Collection<String> values) {
		return "&values=" + toUTF8UrlEncoded(StringUtils.join(values, '#'));
	}

	/**
	 * @return key to answer line; a single error line applies to every key
	 */
	static Map<String, String> exchange(HttpProxyClient factory, String url, String data, Collection<String> keys) {
		Map<String, String> answers = new LinkedHashMap<String, String>();
		// No keys means no request at all.
		if (keys.isEmpty()) {
			return answers;
		}
		List<String> lines;
		try {
			lines = post(factory, url, data);
		} catch (Exception e) {
			LOG.warn("TRES exchange with " + url + " failed: " + e);
			lines = Arrays.asList(ERROR_PREFIX + "500]_" + StringUtils.normalizeSpace(String.valueOf(e.getMessage())));
		}
		// A lone error line, from the server or from the catch above, applies to every key.
		boolean single = lines.size() == 1 && lines.get(0).startsWith(ERROR_PREFIX);
		// Otherwise lines must pair one to one with keys: 3 keys and 2 lines give the single error
		// "TRES answered 2 lines for 3 values" for all three.
		if (!single && lines.size() != keys.size()) {
			lines = Arrays.asList(ERROR_PREFIX + "500]_TRES answered " + lines.size() + " lines for " + keys.size() + " values");
			single = true;
		}
		int i = 0;
		for (String key : keys) {
			// i advances only in the paired case.
			answers.put(key, lines.get(single ? 0 : i++));
		}
		return answers;
	}

	private static List<String> post(HttpProxyClient factory, String url, String data) throws Exception {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(data, ContentType.APPLICATION_FORM_URLENCODED));
		try (CloseableHttpClient client = factory.createHttpClient(); CloseableHttpResponse response = client.execute(post)) {
			String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			int status = response.getStatusLine().getStatusCode();
			if (status != 200) {
				throw new IllegalStateException("HTTP " + status + " from " + url);
			}
			// One trailing line break is dropped first, so "a\nb\n" yields two lines rather than a
			// third, empty one. The -1 limit keeps inner empty lines, so each value keeps its
			// place.
			return Arrays.asList(body.replaceFirst("\r?\n\\z", "").split("\r?\n", -1));
		}
	}

	/** @return the error answers among the given answers */
	static String[] errors(Map<String, String> answers) {
		List<String> errors = new ArrayList<String>();
		for (String answer : answers.values()) {
			if (answer.startsWith(ERROR_PREFIX)) {
				errors.add(answer);
			}
		}
		return errors.toArray(new String[0]);
	}
}

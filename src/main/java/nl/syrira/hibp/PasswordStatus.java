/*
 * Decides whether a SHA-1 hashed password appears in a range response whose lines start with the
 * upper-case hash suffix, followed by ":" and a count. The one-argument constructor fetches that
 * stream through a shared factory created on first use. The stream constructors scan line by line,
 * stop at the first match and parse its count, or else record not breached with zero breaches. The
 * stream is closed in every case. The static helpers produce the hex hash that these constructors
 * expect.
 */
package nl.syrira.hibp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

public class PasswordStatus  {

	public static int DEFAULT_PREFIX_SIZE = 5;
	/**
	 * Shared by all instances and assigned by the one-argument constructor when still null.
	 */
	private static IRESTResponseFactory RESPONSE_FACTORY;

	/**
	 * Only the boolean/int constructor keeps values given by the caller; a stream scan always
	 * overwrites them.
	 */
	private boolean status = true;
	private int breaches = 1;

	public PasswordStatus(String passwordSHA1) {
		this(passwordSHA1,
				(RESPONSE_FACTORY == null ? (RESPONSE_FACTORY = new RESTResponseFactory()) : RESPONSE_FACTORY)
						.create(passwordSHA1));
	}

	public PasswordStatus(String passwordSHA1, InputStream response) {
		this(passwordSHA1, response, DEFAULT_PREFIX_SIZE);
	}

	public PasswordStatus(String passwordSHA1, InputStream response, int prefixSize) {
		// sha1Hex gives lower-case hex, so the suffix is upper-cased to match the response; with
		// prefix 5, a 40-character hash leaves a 35-character suffix.
		String mySuffix = passwordSHA1.substring(prefixSize).toUpperCase();

		BufferedReader reader = new BufferedReader(new InputStreamReader(response));
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(mySuffix)) {
					registerBreach(line);
					break;
				}
			}
			// line is null here only when the loop reached end of stream without a match.
			if (line == null) {
				status = false;
				breaches = 0;
			}
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		} finally {
			IOUtils.closeQuietly(response);
		}
	}

	public PasswordStatus(boolean status, int breaches) {
		this.status = status;
		this.breaches = breaches;
	}

	/**
	 * is the password publicly known to be breached?
	 */
	public boolean isPowned() {
		return status;
	}	

	public int getBreaches() {
		return breaches;
	}

	private void registerBreach(String responseLine) {
		status = true;
		// For a line "SUFFIX:42" the count is 42; a non-numeric count throws
		// NumberFormatException.
		breaches = Integer.valueOf(responseLine.split(":")[1]);
	}

	public static String stringToSHA1(String password) {
		try {
			return toSHA1(password.getBytes("utf8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * With the original UTF-8 encoded byte array
	 * 
	 * @param utf8Password
	 * @return the SHA-1 hash as a hex string
	 */
	public static String toSHA1(byte[] utf8Password) {
		return DigestUtils.sha1Hex(utf8Password);
	}
}

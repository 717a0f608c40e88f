/*
 * Contract that turns a password's SHA-1 hex hash into a response stream.
 */
package nl.syrira.hibp;

import java.io.InputStream;

interface IRESTResponseFactory {
	InputStream create(String passwordSHA1);

}

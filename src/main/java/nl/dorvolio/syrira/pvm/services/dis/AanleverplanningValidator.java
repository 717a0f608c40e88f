/*
 * Asks the DIS whether a delivery of the given file is planned and turns the answer into an
 * AanleverplanningResult. validate reports failures as results, not exceptions. Connection-level
 * errors give OFFLINE_PVM. Other I/O errors, a non-200 status and an answer that is neither status
 * name give TECHNICAL_PROBLEM through problem, which also logs them at error level.
 */
package nl.dorvolio.syrira.pvm.services.dis;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import nl.syrira.core.util.http.HttpProxyClient;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Asks the DIS whether a delivery of a file is planned: GET &lt;url&gt;?file=&lt;name&gt;, answered by a first line
 * EXPECTED or NOT_EXPECTED, optionally followed by a tab and a message.
 */
public class AanleverplanningValidator {

	private static final Logger LOG = Logger.getLogger(AanleverplanningValidator.class);

	private String url;
	private HttpProxyClient httpClientFactory = new HttpProxyClient();

	public AanleverplanningResult validate(File inputFile) {
		String request = url + "?file=" + URLEncoder.encode(inputFile.getName(), StandardCharsets.UTF_8);
		LOG.info("Checking aanleverplanning: " + request);
		try (CloseableHttpClient client = httpClientFactory.createHttpClient();
				CloseableHttpResponse response = client.execute(new HttpGet(request))) {
			// The body is read before the status is checked, so an error status can be reported
			// together with its body. A response without an entity counts as an empty body.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(),
					StandardCharsets.UTF_8);
			if (response.getStatusLine().getStatusCode() != 200) {
				return problem("The aanleverplanning check failed", response.getStatusLine() + " " + body);
			}
			// Only the first line counts, split at its first tab: "NOT_EXPECTED\tNo plan\nmore"
			// gives NOT_EXPECTED with message "No plan", while a bare "EXPECTED" gives a null
			// message.
			String[] answer = body.split("\r?\n", 2)[0].split("\t", 2);
			String message = answer.length > 1 ? answer[1] : null;
			if (AanleverPlanningResultStatus.EXPECTED.name().equals(answer[0].trim())) {
				return new AanleverplanningResult(AanleverPlanningResultStatus.EXPECTED, message, null);
			}
			if (AanleverPlanningResultStatus.NOT_EXPECTED.name().equals(answer[0].trim())) {
				// A missing message is replaced by a default text, and the file name becomes the
				// detail shown to the user.
				return new AanleverplanningResult(AanleverPlanningResultStatus.NOT_EXPECTED,
						message != null ? message : "No aanleverplanning for this file", inputFile.getName());
			}
			return problem("Unreadable answer to the aanleverplanning check", body);
		} catch (SocketException | UnknownHostException | ConnectTimeoutException e) {
			LOG.warn("DIS not reachable: " + e.getMessage());
			return new AanleverplanningResult(AanleverPlanningResultStatus.OFFLINE_PVM, "The DIS is not reachable",
					e.getMessage());
		} catch (IOException e) {
			return problem("The aanleverplanning check failed", e.toString());
		}
	}

	private AanleverplanningResult problem(String message, String detail) {
		LOG.error(message + ": " + detail);
		return new AanleverplanningResult(AanleverPlanningResultStatus.TECHNICAL_PROBLEM, message, detail);
	}

	/** @param url address of the DIS aanleverplanning service */
	public void setUrl(String url) {
		this.url = url;
	}

	public void setHttpClientFactory(HttpProxyClient httpClientFactory) {
		this.httpClientFactory = httpClientFactory;
	}
}

/*
 * Uploads a pack file to the PVG address held in the user properties. send reads pvg.url anew on
 * each call, adds the file name as a name query parameter, and posts the file bytes as an octet
 * stream through a client from the HttpProxyClient. Client and response are closed by the try
 * block on each call. A status outside 2xx or an I/O failure becomes a TechErrorException.
 */
package nl.dorvolio.syrira.pvm.service.pvg;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.log4j.Logger;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.syrira.core.util.http.HttpProxyClient;

/**
 * Sends a pack to the PVG: an HTTP POST of the file to the {@code pvg.url} of the user properties, its name in the
 * query parameter {@code name}.
 */
public class PVGService {

	private static final Logger LOGGER = Logger.getLogger(PVGService.class);

	private PropertiesUtil propertiesUtil = new PropertiesUtil();
	private HttpProxyClient httpClientFactory = new HttpProxyClient();

	public void send(File pack) throws TechErrorException {
		String url = propertiesUtil.getUserProperty(PropertiesUtil.PVG_URL);
		if (url == null) {
			throw new TechErrorException("No " + PropertiesUtil.PVG_URL + " in the user properties");
		}
		HttpPost post = new HttpPost(url + (url.contains("?") ? "&" : "?") + "name="
				+ URLEncoder.encode(pack.getName(), StandardCharsets.UTF_8));
		post.setEntity(new FileEntity(pack, ContentType.APPLICATION_OCTET_STREAM));
		try (CloseableHttpClient client = httpClientFactory.createHttpClient();
				CloseableHttpResponse response = client.execute(post)) {
			int status = response.getStatusLine().getStatusCode();
			// Integer division groups statuses by hundreds: 200 to 299 give 2 and pass, while 302
			// gives 3 and fails.
			if (status / 100 != 2) {
				throw new TechErrorException("PVG answered " + response.getStatusLine() + " for " + pack.getName());
			}
			LOGGER.info("Sent " + pack + " to " + url);
		} catch (IOException e) {
			throw new TechErrorException("Cannot send " + pack.getName() + " to " + url + ": " + e.getMessage(), e);
		}
	}

	public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
		this.propertiesUtil = propertiesUtil;
	}

	public void setHttpClientFactory(HttpProxyClient httpClientFactory) {
		this.httpClientFactory = httpClientFactory;
	}
}

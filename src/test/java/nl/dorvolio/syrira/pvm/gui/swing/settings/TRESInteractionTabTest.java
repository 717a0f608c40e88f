/*
 * Drives TRESInteractionTab against a local HTTP server that accepts one username and password,
 * with the tab's password passed in encrypted and converted back by
 * PasswordDecryptingPropertyPlaceholderConfigurer. openTab collects every component once into
 * parts, part() picks one by exact class and index, and click() sets the data text, presses the
 * button and waits until the button is enabled again. The tests cover an encrypt and decrypt round
 * trip, wrong credentials, form errors, TresText token detection, TresError parsing, and convert
 * passing other values through.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nl.dorvolio.syrira.pvm.service.config.PasswordDecryptingPropertyPlaceholderConfigurer;
import nl.syrira.core.util.http.HttpProxyClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stub.TresServer;

public class TRESInteractionTabTest {

	private HttpServer server;
	/**
	 * Filled once per test in depth-first order; the indexes used by part() depend on that order.
	 */
	private List<Component> parts = new ArrayList<Component>();

	@Before
	public void openTab() throws Exception {
		server = TresServer.start(0, "demo-user", "s3cret");
		// The tab gets whatever convert returns for the encrypted passwd value, and the Ok answers
		// below need that to equal the server's password.
		String password = PasswordDecryptingPropertyPlaceholderConfigurer.encrypt("s3cret");
		SwingUtilities.invokeAndWait(() -> {
			TRESInteractionTab tab = new TRESInteractionTab();
			tab.setHttpClientFactory(new HttpProxyClient());
			tab.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
			tab.setUsername("demo-user");
			tab.setPassword(new PasswordDecryptingPropertyPlaceholderConfigurer().convert("passwd", password));
			collect(tab.createComponent(null));
		});
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void encryptsLinesAndDecryptsThemBack() throws Exception {
		String plain = "alpha\nbeta\nalpha";
		SwingUtilities.invokeAndWait(() -> part(JCheckBox.class, 1).doClick());
		String[] tokens = click(plain).split("\n");
		assertEquals("Ok", response());
		// Both alpha lines give the same token and beta a different one; every token starts with
		// 3::si::.
		assertTrue(tokens[0].startsWith("3::si::") && tokens[1].startsWith("3::si::"));
		assertEquals(tokens[0], tokens[2]);
		assertNotEquals(tokens[0], tokens[1]);
		// Sending the tokens back returns each token's plaintext, while the "tokens: " prefix
		// passes through untouched.
		assertEquals("tokens: " + plain, click("tokens: " + String.join("\n", tokens)));
		assertEquals("Ok", response());
		SwingUtilities.invokeAndWait(() -> {
			part(JTextField.class, 0).setText("demo-user");
			part(JPasswordField.class, 0).setText("wrong");
		});
		// With a wrong password the text comes back unchanged and the response line shows the 401
		// answer.
		assertEquals(plain, click(plain));
		assertEquals("401: Invalid credentials", response());
	}

	@Test
	public void formErrorsAreShownInTheResponseLine() throws Exception {
		click("a#b");
		// A second '#' in the input is reported as an exception, and a username with a space and
		// '!' shows the key username.invalid.
		assertEquals("Exception: Conflicting '#' in input", response());
		SwingUtilities.invokeAndWait(() -> {
			part(JTextField.class, 0).setText("bad user!");
			part(JPasswordField.class, 0).setText("x");
		});
		click("a");
		assertEquals("username.invalid", response());
	}

	@Test
	public void tresTextFindsCompleteTokensAndErrorsAreParsed() {
		// mac is 44 characters. Both full tokens carrying it become {{_tres:0}}, since identical
		// tokens share one index and the count is 1, while the token ending in short is left as it
		// is.
		String mac = "0123456789012345678901234567890123456789abc=";
		TresText text = new TresText("x 3::s::iv::ct::" + mac + " y 3::s::iv::ct::" + mac + " 3::s::iv::ct::short");
		assertEquals(1, text.getCount());
		assertEquals("x {{_tres:0}} y {{_tres:0}} 3::s::iv::ct::short", text.toString());
		assertEquals("401: Invalid credentials", new TresError("[TRES-ERROR:401]_Invalid credentials").asShortText());
	}

	@Test
	public void convertLeavesOtherValuesAlone() {
		PasswordDecryptingPropertyPlaceholderConfigurer c = new PasswordDecryptingPropertyPlaceholderConfigurer();
		assertEquals("plain", c.convert("passwd", "plain"));
		// convert returns both a plain value and an encrypted:<X> value unchanged.
		assertEquals("encrypted:<X>", c.convert("passwd", "encrypted:<X>"));
	}

	/** Puts the text in the data area, presses the TRES button and waits for the answer. */
	private String click(String data) throws Exception {
		JButton go = part(JButton.class, 0);
		SwingUtilities.invokeAndWait(() -> {
			part(JTextArea.class, 0).setText(data);
			go.doClick();
		});
		// Polls up to 500 times at 20 ms each, about 10 seconds, reading the button state on the
		// EDT; after that the text is returned even if the button was never enabled again.
		for (int i = 0; i < 500 && !onEdt(go::isEnabled); i++) {
			Thread.sleep(20);
		}
		return onEdt(part(JTextArea.class, 0)::getText);
	}

	private String response() throws Exception {
		return onEdt(part(JLabel.class, 0)::getText);
	}

	private void collect(Container c) {
		for (Component child : c.getComponents()) {
			parts.add(child);
			collect((Container) child);
		}
	}

	private <T extends Component> T part(Class<T> type, int index) {
		// Matching uses the exact class, so a JPasswordField is not counted as a JTextField; the
		// index counts only components of that class, and get() throws when there are too few.
		return type.cast(parts.stream().filter(c -> c.getClass() == type).skip(index).findFirst().get());
	}

	/**
	 * Runs the call on the EDT and returns its value; a thrown exception comes back from task.get
	 * wrapped in an ExecutionException.
	 */
	private static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}
}

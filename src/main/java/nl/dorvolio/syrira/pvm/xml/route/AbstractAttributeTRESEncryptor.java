package nl.dorvolio.syrira.pvm.xml.route;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.syrira.pvm.services.tres.TresEncryptionService;

/**
 * Attribute replacer that swaps attribute values for TRES tokens: per record, {@link #prepare(Collection)} loads the
 * values of the selected elements, the values not yet cached are encrypted in one TRES call, and then
 * {@link #computeNewAttributes(Collection)} takes the tokens from the cache.
 */
public abstract class AbstractAttributeTRESEncryptor extends AbstractAttributeReplacer {

	private static final String TRES_ERROR = "[TRES-ERROR:";

	private final Map<String, String> cache = new HashMap<String, String>();
	private final Set<String> pending = new LinkedHashSet<String>();
	private TresEncryptionService encryptionService;
	private boolean salted = false;
	private boolean withSI = true;

	/**
	 * Loads the values of a selected element with {@link #loadInCache(String)}.
	 *
	 * @return false when there is nothing to encrypt
	 */
	public abstract boolean prepare(Collection<Attribute> attributes);

	@Override
	public void replaceAttributes(List<XMLEvent> recordEvents) {
		for (int i : matches(recordEvents)) {
			prepare(attributes(recordEvents.get(i).asStartElement()));
		}
		if (!pending.isEmpty()) {
			Map<String, String> input = new LinkedHashMap<String, String>();
			for (String value : pending) {
				input.put(String.valueOf(input.size()), value);
			}
			pending.clear();
			Map<String, String> output = encryptionService.encrypt(input, salted, withSI);
			for (Map.Entry<String, String> e : input.entrySet()) {
				String token = output.get(e.getKey());
				if (token == null || token.startsWith(TRES_ERROR)) {
					throw new RuntimeException(token == null ? "No TRES answer" : token);
				}
				cache.put(e.getValue(), token);
			}
		}
		super.replaceAttributes(recordEvents);
	}

	/** Marks a value for encryption (unless already cached). */
	protected void loadInCache(String value) {
		if (value != null && !cache.containsKey(value)) {
			pending.add(value);
		}
	}

	/** @return the TRES token of a value loaded before */
	protected String encryptUsingCache(String value) {
		return cache.get(value);
	}

	public void setEncryptionService(TresEncryptionService encryptionService) {
		this.encryptionService = encryptionService;
	}

	public void setSalted(boolean salted) {
		this.salted = salted;
	}

	public void setWithSI(boolean withSI) {
		this.withSI = withSI;
	}
}

/*
 * Serves key lookups from a UTF-8 properties resource that is loaded once, either through the
 * public initializer or lazily on the first lookup. Setting another resource drops the loaded
 * table, so the next lookup reads the new one.
 */
package nl.dorvolio.syrira.pvm.i18n;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * Translations from a resource in properties format (UTF-8), by default {@code translations.properties} on the class
 * path; loaded on first use or by {@link #initializeTranslations()}.
 */
public class Translator implements ITranslator {

	private Resource translationsResource = new ClassPathResource("translations.properties");
	private Properties translations;

	public void setTranslationsResource(Resource translationsResource) {
		this.translationsResource = translationsResource;
		translations = null;
	}

	public void initializeTranslations() throws IOException {
		Properties loaded = new Properties();
		try (Reader reader = new InputStreamReader(translationsResource.getInputStream(), StandardCharsets.UTF_8)) {
			loaded.load(reader);
		}
		// The field is assigned only after a full load, so a failed read leaves the previous
		// table, or none, in place.
		translations = loaded;
	}

	private Properties getTranslations() {
		if (translations == null) {
			try {
				initializeTranslations();
			} catch (IOException e) {
				// A failed lazy load becomes unchecked because the lookup methods declare no
				// exceptions; the next lookup tries to load again.
				throw new IllegalStateException("Cannot read translations " + translationsResource, e);
			}
		}
		return translations;
	}

	public String getText(String key) {
		// A missing key comes back wrapped in question marks, e.g. "??title??".
		return getTranslations().getProperty(key, "??" + key + "??");
	}

	public boolean isTranslationAvailable(String key) {
		return getTranslations().containsKey(key);
	}
}

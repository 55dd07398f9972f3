package com.ibm.ram.opensocial.container.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A gadget feature the container supports: a script that gadgets can require, and the features it
 * needs. The features are listed in features/features.properties next to this class (feature =
 * the features it needs, comma separated); each one's script is features/&lt;feature&gt;.js.
 */
public class Feature {

	static final String FOLDER = "features/"; //$NON-NLS-1$

	/**
	 * The list is loaded once, when the class is initialized. An IOException while reading it
	 * fails that initialization.
	 */
	private static final Map<String, Feature> FEATURES = load();

	final String id;

	private final List<String> dependencies;

	Feature(String id, List<String> dependencies) {
		this.id = id;
		this.dependencies = dependencies;
	}

	/**
	 * @return the feature, or null if the container does not support it
	 */
	public static Feature named(String id) {
		return FEATURES.get(id);
	}

	/**
	 * @return the ids of the features this one needs
	 */
	public List<String> getDependencies() {
		return dependencies;
	}

	/**
	 * @return the feature's script
	 */
	String getJavaScript() throws IOException {
		StringBuilder script = new StringBuilder();
		// The path is relative to this class's package. The script is read as UTF-8.
		Reader reader = new InputStreamReader(Feature.class.getResourceAsStream(FOLDER + id + ".js"), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			char[] buffer = new char[4096];
			// read returns -1 at the end. With a non-empty buffer it never returns 0.
			for (int read; (read = reader.read(buffer)) > 0;) {
				script.append(buffer, 0, read);
			}
		} finally {
			reader.close();
		}
		return script.toString();
	}

	static Map<String, Feature> load() {
		Properties list = new Properties();
		try {
			InputStream in = Feature.class.getResourceAsStream(FOLDER + "features.properties"); //$NON-NLS-1$
			try {
				list.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Map<String, Feature> features = new HashMap<String, Feature>();
		for (String id : list.stringPropertyNames()) {
			List<String> dependencies = new ArrayList<String>();
			// "a, ,c" gives [a, c], and an empty value gives no dependencies.
			for (String dependency : list.getProperty(id).split(",")) { //$NON-NLS-1$
				if (dependency.trim().length() > 0) {
					dependencies.add(dependency.trim());
				}
			}
			// The list is unmodifiable, so callers cannot change the shared feature.
			features.put(id, new Feature(id, Collections.unmodifiableList(dependencies)));
		}
		return features;
	}
}

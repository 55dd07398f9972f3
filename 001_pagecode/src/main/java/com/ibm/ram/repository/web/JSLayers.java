package com.ibm.ram.repository.web;

import com.ibm.ram.repository.configuration.ConfigurationManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The built JavaScript (Dojo) layers the pages load. The setting
 * <code>com.ibm.ram.js.layers</code> names the layers, separated by commas; layer <i>name</i> is
 * the file <code><i>name</i>.js</code> in the Dojo folder of the web program, which the setting
 * <code>com.ibm.ram.dojo.directory</code> gives (default <code>/dojo</code>).
 */
public class JSLayers {

    private static final String LAYERS_SETTING = "com.ibm.ram.js.layers"; //$NON-NLS-1$

    private static final String DOJO_DIRECTORY_SETTING = "com.ibm.ram.dojo.directory"; //$NON-NLS-1$

    private static final String DEFAULT_DOJO_DIRECTORY = "/dojo"; //$NON-NLS-1$

    /**
     * Made on the first getInstance call and guarded by its lock.
     */
    private static JSLayers instance;

    /*
     * The layer name mapped to the path of its file in the web program, in the order of the setting.
     */
    private final Map jsLayers;

    private JSLayers() {
        // The LinkedHashMap keeps the order of the setting. A repeated name keeps its first
        // position.
        Map layers = new LinkedHashMap();
        String names = ConfigurationManager.getInstance().getProperty(LAYERS_SETTING);
        if (names != null) {
            // Empty entries are skipped: "a,,b " gives a and b.
            StringTokenizer tokens = new StringTokenizer(names, ","); //$NON-NLS-1$
            while (tokens.hasMoreTokens()) {
                String name = tokens.nextToken().trim();
                if (name.length() > 0) {
                    // With the default folder, "ram" gives /dojo/ram.js. The folder setting is
                    // used as given, so "/dojo/" would give /dojo//ram.js.
                    layers.put(name, getDojoDirectory() + '/' + name + ".js"); //$NON-NLS-1$
                }
            }
        }
        // The settings are read once, so later changes are not seen by this instance.
        jsLayers = Collections.unmodifiableMap(layers);
    }

    /**
     * @return the one instance, reading the settings on the first call.
     */
    public static synchronized JSLayers getInstance() {
        if (instance == null) {
            instance = new JSLayers();
        }
        return instance;
    }

    /**
     * @return the layer names mapped to the paths of their files in the web program, such as
     *         <code>/dojo/ram.js</code>.
     */
    public Map getJSLayers() {
        return jsLayers;
    }

    /**
     * @return the path of the Dojo folder in the web program, such as <code>/dojo</code>.
     */
    public static String getDojoDirectory() {
        String directory = ConfigurationManager.getInstance().getProperty(DOJO_DIRECTORY_SETTING);
        // Only a missing setting gets the default; an empty one is used as it is.
        return (directory == null) ? DEFAULT_DOJO_DIRECTORY : directory;
    }
}

/*
 * Keeps the settings from config.properties on the classpath in one static Properties object
 * shared by all callers; init must run first, since before it getProperty returns null for every
 * key.
 */
package com.dalritra.pg.main;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtils {

    private static final Properties properties = new Properties();

    /**
     * Loads config.properties from the classpath.
     */
    public static void init() {
        try (InputStream in = PropertiesUtils.class.getClassLoader().getResourceAsStream("config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }
}

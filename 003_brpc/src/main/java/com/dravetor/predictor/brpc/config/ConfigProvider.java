package com.dravetor.predictor.brpc.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * The program's settings: the properties file named by the system property "config", or else
 * predictor.properties on the class path. A key that is not set reads null, 0 or false.
 */
public class ConfigProvider {
  private static final Properties PROPERTIES = load();

  public static String get(String key) {
    return PROPERTIES.getProperty(key);
  }

  public static int getInt(String key) {
    String value = get(key);
    return StringUtils.isBlank(value) ? 0 : Integer.parseInt(value.trim());
  }

  public static boolean getBoolean(String key) {
    String value = get(key);
    return value != null && Boolean.parseBoolean(value.trim());
  }

  private static Properties load() {
    String path = System.getProperty("config");
    Properties properties = new Properties();
    try (InputStream in = path == null
            ? ConfigProvider.class.getClassLoader().getResourceAsStream("predictor.properties")
            : new FileInputStream(path)) {
      properties.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException("can't read settings " + path, e);
    }
    return properties;
  }
}

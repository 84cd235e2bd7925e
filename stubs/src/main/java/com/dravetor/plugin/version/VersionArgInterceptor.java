// Stand-in for the version plug-in: -v or --version prints the program's version and exits 0;
// any other arguments pass through.
package com.dravetor.plugin.version;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class VersionArgInterceptor {

    public static void intercept(String[] args) {
        for (String arg : args) {
            if ("-v".equals(arg) || "--version".equals(arg)) {
                System.out.println(version());
                System.exit(0);
            }
        }
    }

    private static String version() {
        Properties properties = new Properties();
        try (InputStream in = VersionArgInterceptor.class.getResourceAsStream("/version.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties.getProperty("version");
    }
}

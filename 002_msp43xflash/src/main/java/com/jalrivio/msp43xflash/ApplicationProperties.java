/*
 * Loads build metadata from a version.properties classpath resource once, when the class is first
 * used, and exposes each key through static getters. Missing keys come back as empty Optionals, or
 * as null for the build time, so callers choose their own fallbacks. getCopyrightYears combines
 * the build timestamp and the inception year into a single year or a range.
 */
package com.jalrivio.msp43xflash;

import java.io.IOException;
import java.io.InputStream;
import java.time.Year;
import java.util.Optional;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ApplicationProperties {
    private static final Logger log = Logger.getLogger(ApplicationProperties.class);
    private static final Properties APP_PROPERTIES = new Properties();
    static {
        // If the resource is absent, the stream is null and load throws NullPointerException. That
        // exception is caught, so the class still initializes with an empty property set and every
        // getter reports nothing.
        try (InputStream versionStream = ApplicationProperties.class.getClassLoader()
                .getResourceAsStream("version.properties")) {
            APP_PROPERTIES.load(versionStream);
        } catch (NullPointerException | IOException e) {
            log.error("Failure loading application version! Error was:", e);
        }
    }
    private static Optional<String> getProperty(String name) {
        return Optional.ofNullable(APP_PROPERTIES.getProperty(name));
    }
    public static Optional<String> getName() {
        return getProperty("project.name");
    }
    public static Optional<String> getVersion() {
        return getProperty("project.version");
    }
    public static Optional<Integer> getInceptionYear() {
        // A value that is present but not numeric makes parseInt throw NumberFormatException out
        // of this call.
        return getProperty("project.inceptionYear").map(Integer::parseInt);
    }
    public static Optional<String> getOrganizationName() {
        return getProperty("project.organization.name");
    }
    public static Optional<String> getOrganizationUrl() {
        return getProperty("project.organization.url");
    }
    /**
     * Returns null rather than an Optional when the key is absent; getCopyrightYears wraps it with
     * ofNullable for that reason.
     */
    public static String getBuildTime() {
        return APP_PROPERTIES.getProperty("build.timestamp");
    }
    public static String getCopyrightYears() {
        // The year is the text before the first '-' in build.timestamp, or the current year when
        // build.timestamp is missing.
        int buildYear = Optional.ofNullable(getBuildTime()).map(t -> Integer.parseInt(t.split("-")[0])).orElse(Year.now().getValue());
        // Defaulting to buildYear makes a missing inception year print a single year. For example,
        // inception 2015 and build 2021 give "2015–2021" with an en dash, while 2021 for both
        // gives "2021".
        int inceptionYear = getInceptionYear().orElse(buildYear);
        if (buildYear == inceptionYear) {
            return String.valueOf(buildYear);
        } else {
            return String.format("%d\u2013%d", inceptionYear, buildYear);
        }
    }
}

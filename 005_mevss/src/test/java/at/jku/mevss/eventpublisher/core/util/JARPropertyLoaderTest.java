/*
 * Checks that JARPropertyLoader finds a properties file on the classpath and returns null for a
 * missing one. Given a jar path, it must prefer a file of that name in the jar's directory.
 */
package at.jku.mevss.eventpublisher.core.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JARPropertyLoaderTest {

    @Test
    void findsConfigOnTheClasspath() {
        Properties p = JARPropertyLoader.load("config.properties");
        assertEquals("127.0.0.1", p.getProperty("serveraddress"));
        assertEquals("8888", p.getProperty("registryport"));
        assertEquals("3434", p.getProperty("msocketport"));
        assertNull(JARPropertyLoader.load("no-such.properties"));
    }

    @Test
    void prefersTheFileBesideTheJar(@TempDir Path dir) throws Exception {
        Properties beside = new Properties();
        beside.setProperty("serveraddress", "10.1.2.3");
        try (var out = Files.newOutputStream(dir.resolve("config.properties"))) {
            // Written with storeToXML, so the loader has to read the XML form for this file.
            beside.storeToXML(out, null);
        }
        // publisher.jar is never created; the test only puts config.properties in its directory.
        Properties p = JARPropertyLoader.load("config.properties", new File(dir.toFile(), "publisher.jar").getPath());
        assertEquals("10.1.2.3", p.getProperty("serveraddress"));
    }
}

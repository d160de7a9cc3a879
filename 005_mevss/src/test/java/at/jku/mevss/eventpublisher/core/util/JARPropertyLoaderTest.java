package at.jku.mevss.eventpublisher.core.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;
import org.junit.jupiter.api.Test;

class JARPropertyLoaderTest {

    @Test
    void findsConfigOnTheClasspath() {
        Properties p = JARPropertyLoader.load("config.properties");
        assertEquals("127.0.0.1", p.getProperty("serveraddress"));
        assertEquals("8888", p.getProperty("registryport"));
        assertEquals("3434", p.getProperty("msocketport"));
        assertNull(JARPropertyLoader.load("no-such.properties"));
    }
}

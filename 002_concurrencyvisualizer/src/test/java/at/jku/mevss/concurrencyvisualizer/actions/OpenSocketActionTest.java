/*
 * Checks how OpenSocketAction splits the dialog text, by calling its private getHostname and
 * getPort through reflection. The host is everything before the last colon, so an unbracketed IPv6
 * address keeps its inner colons.
 */
package at.jku.mevss.concurrencyvisualizer.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import org.junit.jupiter.api.Test;

class OpenSocketActionTest {

    @Test
    void hostAndPortFromTheDialogText() throws Exception {
        OpenSocketAction action = new OpenSocketAction();
        // Both methods are private, so setAccessible(true) must come before invoke.
        Method host = OpenSocketAction.class.getDeclaredMethod("getHostname", String.class);
        Method port = OpenSocketAction.class.getDeclaredMethod("getPort", String.class);
        host.setAccessible(true);
        port.setAccessible(true);
        assertEquals("127.0.0.1", host.invoke(action, "127.0.0.1:8080"));
        assertEquals(8080, port.invoke(action, "127.0.0.1:8080"));
        assertEquals("fe80::1", host.invoke(action, "fe80::1:9000"));
        // out of range, not a number, or no port: the default of the Socket Connection options
        assertEquals(7500, port.invoke(action, "host:70000"));
        assertEquals(7500, port.invoke(action, "host:abc"));
        assertEquals(7500, port.invoke(action, "host"));
    }
}

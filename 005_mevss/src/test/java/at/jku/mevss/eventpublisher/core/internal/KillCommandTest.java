/*
 * Checks that a registered probe container, handed a KillCommand naming its own id, goes from
 * REGISTERED to UNREGISTERED without throwing.
 */
package at.jku.mevss.eventpublisher.core.internal;

import static org.junit.jupiter.api.Assertions.*;

import at.jku.mevss.eventdistributor.core.base.UnitState;
import at.jku.mevss.eventdistributor.core.commandsocket.KillCommand;
import at.jku.mevss.eventpublisher.core.api.IProbeContainer;
import at.jku.mevss.eventpublisher.core.api.ProbeContainerFactory;
import org.junit.jupiter.api.Test;

class KillCommandTest {

    @Test
    void killAimedAtAContainerUnregistersIt() {
        IProbeContainer container = ProbeContainerFactory.createProbeContainer("kill-container");
        container.register();
        assertEquals(UnitState.REGISTERED, container.getState());

        // The id in the command is the one given to createProbeContainer.
        assertDoesNotThrow(() -> container.handleCommand(new KillCommand("kill-container")));
        assertEquals(UnitState.UNREGISTERED, container.getState());
    }
}

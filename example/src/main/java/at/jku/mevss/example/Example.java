/*
 * Runs an instrumented loop. It reads the mode and duration from the arguments and sets the
 * publisher mode before any probe point exists. It then creates two probe points in one container,
 * registers their event types and configures the tick filter. Every 500 ms it publishes one tick
 * and one request with nested and JSON data until the deadline passes, then exits.
 */
package at.jku.mevss.example;

import at.jku.mevss.eventpublisher.core.api.AbstractProbePoint;
import at.jku.mevss.eventpublisher.core.api.ProbeData;
import at.jku.mevss.eventpublisher.core.filter.FilterFactory;
import at.jku.mevss.eventpublisher.core.filter.IProbeFilter;
import at.jku.mevss.eventpublisher.core.filter.impl.TimespanFilter;
import at.jku.mevss.eventpublisher.core.internal.Publisher;
import at.jku.mevss.eventpublisher.core.service.PublishService;
import at.jku.mevss.util.utils.PreciseTimestamp;

/**
 * An instrumented program: one container with two probe points that publish events every 500 ms.
 * Usage: Example [M-SOCKET|SOCKET|JMS] [seconds]. "tick" events pass a TimespanFilter that keeps
 * at most one per 2 s.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // "M-SOCKET" becomes the constant name M_SOCKET. Any other unknown name makes valueOf
        // throw IllegalArgumentException.
        Publisher.Mode mode = Publisher.Mode.valueOf((args.length > 0 ? args[0] : "M-SOCKET").replace('-', '_'));
        long seconds = args.length > 1 ? Long.parseLong(args[1]) : 300;
        Publisher.setMode(mode);

        AbstractProbePoint ticks = (AbstractProbePoint) PublishService.getInstance().createProbePoint("example-ticks", "example-container", "example-scope");
        AbstractProbePoint requests = (AbstractProbePoint) PublishService.getInstance().createProbePoint("example-requests", "example-container", "example-scope");
        ticks.registerEventType("tick");
        requests.registerEventType("request");

        IProbeFilter filter = FilterFactory.create(TimespanFilter.class);
        filter.configure("tick", 2.0);

        // The deadline is checked before each round. For example, 2 seconds gives about four
        // rounds of 500 ms, and 0 gives none.
        long end = System.currentTimeMillis() + seconds * 1000;
        for (int i = 0; System.currentTimeMillis() < end; i++) {
            ProbeData tick = new ProbeData("tick");
            tick.addKeyValue("count", i);
            ticks.publish(new PreciseTimestamp(), "tick", tick);

            ProbeData request = new ProbeData("request");
            // The user value cycles through user-0, user-1 and user-2.
            request.addKeyValue("user", "user-" + (i % 3));
            // The cast passes a long rather than an int; for i = 5 the value is 105.
            request.addKeyValue("size", (long) (100 + i));
            request.addChild("timing");
            request.addKeyValue("millis", 0.5 * i);
            // For i = 3 this gives {"id":3,"path":"/items/3"}.
            request.newJsonItem("payload", "{\"id\":" + i + ",\"path\":\"/items/" + i + "\"}");
            requests.publish(new PreciseTimestamp(), "request", request);

            System.out.println("published tick " + i + " and request " + i + " (" + mode + ")");
            Thread.sleep(500);
        }
        // The process ends explicitly instead of returning from main, so threads the publisher
        // started cannot keep it running.
        System.exit(0);
    }
}

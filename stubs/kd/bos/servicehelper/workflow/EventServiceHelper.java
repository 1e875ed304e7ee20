// Stand-in for the host platform's event service: raised events are kept, in order, for the example and tests.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

public class EventServiceHelper {
    /** Each raised event as its name and its JSON. */
    public static final List<String[]> EVENTS = new ArrayList<>();

    public static void triggerEventSubscribe(String event, String json) {
        EVENTS.add(new String[] { event, json });
    }
}

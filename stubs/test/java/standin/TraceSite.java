/*
 * Stand-in for the device SDK's trace server (see StandInServer): it keeps the trace events that
 * the SDK reports, in the order they arrive.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TraceSite {
    /** The events received, one JSON object each. */
    public static final List<JsonObject> EVENTS = new CopyOnWriteArrayList<>();

    static void handle(HttpExchange ex, String path, byte[] body) throws IOException {
        if (!path.equals("/usdk/v1/trace/report")) {
            StandInServer.reply(ex, 404, "{\"error\":\"no such path\"}");
            return;
        }
        JsonObject event = StandInServer.GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        if (event == null || !event.has("bId")) {
            StandInServer.reply(ex, 400, "{\"retCode\":\"-1\",\"retInfo\":\"no bId\"}");
            return;
        }
        EVENTS.add(event);
        StandInServer.log("trace " + event.get("bId").getAsString() + " event");
        StandInServer.reply(ex, 200, "{\"retCode\":\"00000\"}");
    }
}

/*
 * Checks that the bridge serves the PelrilorAI plugin and that the two lite calls answer without
 * any model loaded. getLiteStatus reports ready on android, and processLiteMessage echoes a given
 * language and answers "ru" when none is sent.
 */
package com.pelrilor.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends BridgeTest {

    @Test
    public void bridgeServesPelrilorAIAndTheLiteCallsAnswer() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("PelrilorAI"));

        JSONObject status = resolved("getLiteStatus", options());
        assertEquals("ready", status.getString("status"));
        assertEquals("android", status.getString("platform"));
        assertTrue(status.getBoolean("engineAvailable"));

        JSONObject message = resolved("processLiteMessage", options("prompt", "hello", "language", "en"));
        assertEquals("en", message.getString("language"));
        assertEquals("lite_processed", message.getString("intent"));
        assertEquals("ru", resolved("processLiteMessage", options("prompt", "hi")).getString("language"));
    }
}

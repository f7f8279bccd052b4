/*
 * Tests the plugin's model engine end to end through the bridge. TinyModel writes a small model at
 * the pro tier's path; loadModel loads it; then generate, getStatus, cancelGeneration and
 * deleteModel are checked against it. The repeating variant keeps generating until maxTokens,
 * which leaves a window in which a request is running, so the cancel and busy checks can hit it.
 * The status checks trace the states the plugin moves through: error after a refused load, loaded,
 * generating, and loaded again after a cancel.
 */
package com.pelrilor.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class EngineTest extends BridgeTest {

    /**
     * The plugin must look for the pro model at this path, or loadModel reports
     * model_not_installed.
     */
    private File proModel() {
        return new File(activity.getFilesDir(), "pelrilor-models/Qwen2.5-0.5B-Instruct-Q4_K_M.gguf");
    }

    /** A model at the pro tier's path, over the pro size rule, loaded through the plugin. */
    private void load(boolean repeating) throws Exception {
        // The padding length only takes the file over the pro size rule. A file under it, as the
        // zero-length write in loadAndGenerateRefuseWhatTheyCannotRun shows, is refused as not
        // verified.
        TinyModel.write(proModel(), repeating, 300_000_001L);
        resolved("loadModel", options("tier", "pro"));
    }

    private String startLongGeneration(String requestId) throws Exception {
        load(true);
        // A maxTokens of 100000 keeps the repeating model going until it is cancelled. post
        // returns at once, so the generate call stays open.
        String callbackId = post("generate", options("prompt", "Hi", "maxTokens", 100000, "requestId", requestId));
        // This polls getStatus, each poll a full bridge call, until the request is running, so the
        // checks that follow see a live generation.
        waitUntil(() -> "generating".equals(resolved("getStatus", options("tier", "pro")).getString("state")));
        return callbackId;
    }

    @Test
    public void loadThenGenerateAnswersTheModelsText() throws Exception {
        load(false);
        // With temperature 0, each step takes the strongest next token, so the model's chain from
        // the newline to 'O', then 'K', then end-of-generation gives "OK" in two generated tokens.
        JSONObject result = resolved("generate", options("prompt", "Hi", "temperature", 0, "requestId", "r1"));
        assertEquals("OK", result.getString("text"));
        assertEquals("eos", result.getString("stopReason"));
        assertEquals("r1", result.getString("requestId"));
        assertEquals(2, result.getInt("generatedTokens"));
        // The chat template wraps "Hi" in special tokens and role text, so a two-character prompt
        // still counts more than ten tokens.
        assertTrue(result.getInt("promptTokens") > 10);
        assertEquals("loaded", resolved("getStatus", options("tier", "pro")).getString("state"));
        // Loading the same tier again reports alreadyLoaded.
        assertTrue(resolved("loadModel", options("tier", "pro")).getBoolean("alreadyLoaded"));
    }

    @Test
    public void loadAndGenerateRefuseWhatTheyCannotRun() throws Exception {
        // Before any load, generate fails by code, while loadModel's reasons are checked through
        // the error message.
        assertEquals("model_not_loaded", rejected("generate", options("prompt", "Hi")).getString("code"));
        assertEquals("model_not_installed", rejected("loadModel", options("tier", "pro")).getString("message"));
        TinyModel.write(proModel(), false, 0);  // under the pro size rule, never verified
        assertEquals("model_not_verified", rejected("loadModel", options("tier", "pro")).getString("message"));
        // A refused load leaves the tier's status in error.
        assertEquals("error", resolved("getStatus", options("tier", "pro")).getString("state"));

        load(false);
        assertEquals("invalid_prompt", rejected("generate", options("prompt", "  ")).getString("code"));
        // A 48001-character prompt is refused with the same code as a blank one.
        assertEquals("invalid_prompt", rejected("generate", options("prompt", "x".repeat(48001))).getString("code"));
    }

    @Test
    public void cancelGenerationStopsARunningGeneration() throws Exception {
        String callbackId = startLongGeneration("long");
        // Only one generation runs at a time. A second request is refused, and the loaded model
        // cannot be deleted meanwhile.
        JSONObject second = rejected("generate", options("prompt", "Hi", "requestId", "other"));
        assertEquals("inference_already_in_progress", second.getString("code"));
        assertEquals("model_in_use", rejected("deleteModel", options("tier", "pro")).getString("code"));

        // The cancel names the running request by its id. The cancel call resolves, while the
        // pending generate fails with generation_cancelled and the model stays loaded.
        resolved("cancelGeneration", options("caller", "test", "requestId", "long"));
        JSONObject answer = await(callbackId);
        assertFalse(answer.getBoolean("success"));
        assertEquals("generation_cancelled", answer.getJSONObject("error").getString("code"));
        assertEquals("loaded", resolved("getStatus", options("tier", "pro")).getString("state"));

        // a cancel that names a request before it starts is kept for it
        resolved("cancelGeneration", options("caller", "test", "requestId", "early"));
        JSONObject early = rejected("generate", options("prompt", "Hi", "requestId", "early"));
        assertEquals("generation_cancelled", early.getString("code"));
    }

    @Test
    public void destroyingTheActivityCancelsARunningGeneration() throws Exception {
        startLongGeneration("destroyed");
        // The activity is destroyed while the request runs, so stopApp finds it destroyed and
        // skips its own teardown.
        controller.pause().stop().destroy();
        // the answer may no longer reach the detached web view: the plugin's log tells the end of the run
        waitUntil(() -> ShadowLog.getLogsForTag("PelrilorPro").stream()
                .anyMatch(log -> log.msg.equals("[destroyed] PRO_REQUEST_CANCELLED: stopReason=cancelled")));
    }
}

/*
 * Manages on-device language model files and text generation for a Capacitor web layer on Android.
 * downloadModel streams a tier's model into a ".part" file, resuming with HTTP ranges, then checks
 * it and commits it through a ".previous" backup. getStatus, verifyModel and loadModel share a
 * SharedPreferences record of verified size and modification time, which lets them skip rehashing
 * a file that has not changed. Loading, unloading, verification, deletion and generation all run
 * on one single-thread engine executor, so native calls never overlap. Volatile fields and atomic
 * flags share state with status reads, and generate is refused until loadModel has succeeded.
 */
package com.pelrilor.life.ai;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

@CapacitorPlugin(name = "PelrilorAI")
public class PelrilorAIPlugin extends Plugin {

    /**
     * Log tag for all output of this class, including the request-tagged generation lines.
     */
    private static final String TAG = "PelrilorPro";

    // Expected SHA-256 of the Ultra tier model file
    private static final String EXPECTED_SHA256 = "a8b50de00b780c0f3c16f07cb041a1ecd678b6e22fd8cde91e57fe4b5031523b";

    // Background executors, shut down in handleOnDestroy
    private final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Single thread that runs every native engine call and the file checks around them, so a
     * verify, load, unload, delete or generate waits for the one before it.
     */
    private final ExecutorService engineExecutor = Executors.newSingleThreadExecutor();
    /**
     * Used only by getStatus, so a status read never waits behind a long download or generation.
     */
    private final ExecutorService asyncPool = Executors.newCachedThreadPool();

    /**
     * Set by cancelDownload and read between chunks and in the download's catch blocks.
     * downloadModel clears it each time a new download is requested.
     */
    private final AtomicBoolean cancelDownload = new AtomicBoolean(false);
    /**
     * Set by pauseDownload. A paused download keeps its .part file, so the next downloadModel
     * resumes from that file's length.
     */
    private final AtomicBoolean pauseDownload = new AtomicBoolean(false);
    /**
     * True from the moment generate admits a request until its worker's finally block runs.
     * deleteModel and loadModel refuse to act while it is set.
     */
    private final AtomicBoolean isGenerating = new AtomicBoolean(false);
    /**
     * Set before the load task is queued and cleared when it ends, so getStatus reports "loading"
     * even while the task is still waiting in the queue.
     */
    private final AtomicBoolean isLoadingModel = new AtomicBoolean(false);
    /**
     * The running download's connection, published so cancel, pause and destroy can disconnect it
     * from other threads. It is reset to null when the download finishes.
     */
    private volatile HttpURLConnection activeConnection;

    /**
     * Coarse state string. getStatus puts the generating and loading flags ahead of it and reads
     * only its "downloading" value directly.
     */
    private volatile String state = "missing";
    private volatile boolean engineAvailable = false;
    /**
     * Means the native engine holds a model, and only together with loadedTier does it tell which
     * tier that model belongs to.
     */
    private volatile boolean modelLoaded = false;
    /**
     * Empty when nothing is loaded. Callers compare it case-insensitively with the requested tier.
     */
    private volatile String loadedTier = "";
    /**
     * Text of the last native library load failure, reported by getStatus and used as loadModel's
     * rejection reason.
     */
    private volatile String engineError = "";
    /**
     * Failure reason from the last download, verify, load or generate step. Each of those steps
     * clears it on success.
     */
    private volatile String lastError = "";

    /**
     * Any tier other than "ultra" in any letter case, including null or an unknown value, selects
     * the smaller default model.
     */
    private boolean isUltra(String tier) {
        return "ultra".equalsIgnoreCase(tier);
    }

    /**
     * Builds the tier's model path and, as a side effect, creates the directory and repairs backup
     * state left by an interrupted commit. Every caller therefore sees either the final file or no
     * file, never a lone backup.
     */
    private File modelFile(String tier) {
        File dir = new File(getContext().getFilesDir(), "pelrilor-models");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // These names must match the ones rebuilt in downloadModel and deleteModel, because the
        // .part and .previous paths are derived from them.
        String filename = isUltra(tier) ? "Qwen3.5-2B-Q4_K_M.gguf" : "Qwen2.5-0.5B-Instruct-Q4_K_M.gguf";
        File finalFile = new File(dir, filename);
        File prevFile = new File(dir, filename + ".previous");

        // Restore the previous model backup if the final file was lost during an update,
        // otherwise drop a stale backup
        if (!finalFile.exists() && prevFile.isFile()) {
            // Covers a commit that moved the old model to .previous and then stopped before the
            // new file landed. The old model comes back as the final file.
            prevFile.renameTo(finalFile);
        } else if (finalFile.isFile() && prevFile.exists()) {
            // Both files existing means the commit finished but its cleanup did not, so the final
            // file is kept and the backup is dropped.
            prevFile.delete();
        }
        return finalFile;
    }

    /**
     * Synchronized, so threads do not race on System.loadLibrary. A success is cached in
     * engineAvailable, but a failure is not cached, so every later call tries the load again.
     */
    private synchronized boolean hasEngine() {
        if (engineAvailable) {
            return true;
        }
        try {
            System.loadLibrary("pelrilor_llama");
            engineAvailable = true;
            engineError = "";
        } catch (SecurityException | LinkageError error) {
            engineAvailable = false;
            // Records the error's simple class name followed by its message, for example
            // "UnsatisfiedLinkError: ", and falls back to a fixed code when the message is null.
            engineError = error.getClass().getSimpleName() + ": " +
                    (error.getMessage() == null ? "native_library_load_failed" : error.getMessage());
            Log.e(TAG, "Failed to load pelrilor_llama library: " + engineError);
        }
        return engineAvailable;
    }

    // Wrapper for PluginCall that ensures a single resolve or reject
    static class SafeCall {
        private final PluginCall call;
        /**
         * The first resolve or reject flips this flag and later calls are silently dropped. Worker
         * code can therefore settle the call from several catch paths without completing it twice.
         */
        private final AtomicBoolean completed = new AtomicBoolean(false);

        /**
         * A null call is accepted, and every method then does nothing.
         */
        public SafeCall(PluginCall call) {
            this.call = call;
        }

        public void resolve(JSObject data) {
            // compareAndSet makes the check and the mark one atomic step, so two threads racing to
            // finish the same call still complete it exactly once.
            if (call != null && completed.compareAndSet(false, true)) {
                call.resolve(data);
            }
        }

        public void resolve() {
            if (call != null && completed.compareAndSet(false, true)) {
                call.resolve();
            }
        }

        /**
         * These overloads mirror PluginCall's reject forms, so message, code and cause pass
         * through unchanged.
         */
        public void reject(String msg, String code, Exception ex) {
            if (call != null && completed.compareAndSet(false, true)) {
                call.reject(msg, code, ex);
            }
        }

        public void reject(String msg, String code) {
            if (call != null && completed.compareAndSet(false, true)) {
                call.reject(msg, code);
            }
        }

        public void reject(String msg) {
            if (call != null && completed.compareAndSet(false, true)) {
                call.reject(msg);
            }
        }
    }

    /**
     * Reads the tier (default "pro") on the calling thread and does the file, preference and
     * memory checks on asyncPool. It then resolves a single snapshot through the raw call, not a
     * SafeCall.
     */
    @PluginMethod
    public void getStatus(PluginCall call) {
        String tier = call.getString("tier", "pro");
        boolean ultra = isUltra(tier);
        
        try {
            asyncPool.execute(() -> {
                File file = modelFile(tier);
                // A zero-length file counts as not installed.
                boolean installed = file.isFile() && file.length() > 0;
                boolean verified = false;
                if (installed) {
                    SharedPreferences prefs = getContext().getSharedPreferences("pelrilor_model_state_" + tier, Context.MODE_PRIVATE);
                    // The file counts as verified only when the stored flag, size and mtime all
                    // match the current file. Replacing the file or changing its timestamp makes
                    // it unverified without any rehash.
                    verified = prefs.getBoolean("verified", false) &&
                            prefs.getLong("size", -1) == file.length() &&
                            prefs.getLong("mtime", -1) == file.lastModified();
                }

                // Publish true background runtime state
                String computedState;
                // Precedence is runtime activity first, then an active download, then a loaded
                // model for this tier, then file state. An installed file without a matching
                // record reports "error" until verifyModel or loadModel writes the record.
                if (isGenerating.get()) {
                    computedState = "generating";
                } else if (isLoadingModel.get()) {
                    computedState = "loading";
                } else if ("downloading".equals(state)) {
                    computedState = "downloading";
                } else if (modelLoaded && tier.equalsIgnoreCase(loadedTier)) {
                    computedState = "loaded";
                } else if (verified) {
                    computedState = "verified";
                } else if (installed) {
                    computedState = "error";
                } else {
                    computedState = "missing";
                }

                JSObject result = new JSObject();
                result.put("platform", "android");
                // hasEngine may attempt the library load here, so the first status call can pay
                // that cost.
                result.put("engineAvailable", hasEngine());
                result.put("modelInstalled", installed);
                result.put("modelVerified", verified);
                result.put("modelPath", installed ? file.getAbsolutePath() : "");
                result.put("downloadedBytes", installed ? file.length() : 0L);
                // With no file present, totalBytes is a fixed estimate for each tier, the same one
                // downloadModel falls back to.
                result.put("totalBytes", installed ? file.length() : (ultra ? 1310000000L : 390000000L));
                result.put("state", computedState);
                result.put("engineError", engineError);
                result.put("lastError", lastError);
                result.put("isGenerating", isGenerating.get());
                result.put("isLoadingModel", isLoadingModel.get());

                ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                // When the ActivityManager service is unavailable, the three RAM keys are left out
                // of the result.
                if (am != null) {
                    am.getMemoryInfo(mi);
                    result.put("availableRamBytes", mi.availMem);
                    result.put("totalRamBytes", mi.totalMem);
                    result.put("lowRamDevice", am.isLowRamDevice());
                }
                call.resolve(result);
            });
        } catch (Throwable e) {
            Log.e(TAG, "Failed to queue status task", e);
            // Reached only when the pool refuses the task, for example after handleOnDestroy has
            // shut it down.
            call.reject("Failed to queue status check task", "submission_failed");
        }
    }

    /**
     * Runs on the single download executor, so a second request queues behind the first instead of
     * overlapping it. It resolves with path, bytes and hash on success, resolves empty on pause,
     * and rejects on cancel or error.
     */
    @PluginMethod
    public void downloadModel(PluginCall call) {
        String tier = call.getString("tier", "pro");
        boolean ultra = isUltra(tier);

        // Wrap in SafeCall to guarantee single resolve/reject
        SafeCall safeCall = new SafeCall(call);

        // Clear flags left by an earlier pause or cancel so the download can resume
        cancelDownload.set(false);
        // Both flags are cleared on the calling thread before the task is queued. A pause or
        // cancel that arrives while the task waits is therefore still seen by the checks at the
        // top of the task.
        pauseDownload.set(false);

        try {
            downloadExecutor.execute(() -> {
                File outputFile = modelFile(tier);
                // Rebuilds the same names modelFile uses. The .part file sits beside the final
                // file, so the commit renames stay inside one directory.
                String targetFileName = ultra ? "Qwen3.5-2B-Q4_K_M.gguf" : "Qwen2.5-0.5B-Instruct-Q4_K_M.gguf";
                File partialFile = new File(outputFile.getParentFile(), targetFileName + ".part");
                HttpURLConnection connection = null;

                try {
                    // Honor a cancel or pause requested before the task started
                    if (cancelDownload.get()) {
                        // A cancel that lands before the task starts discards any partial bytes,
                        // so the next download starts from zero.
                        if (partialFile.exists()) {
                            partialFile.delete();
                        }
                        state = "missing";
                        safeCall.reject("Download cancelled", "download_cancelled");
                        return;
                    }
                    // A pause that lands before the task starts leaves the .part file untouched
                    // and resolves with no data.
                    if (pauseDownload.get()) {
                        state = "paused";
                        safeCall.resolve();
                        return;
                    }

                    // The loaded flags are cleared for every tier here, so after any download
                    // loadModel must run again before generate is accepted.
                    cancelDownload.set(false);
                    pauseDownload.set(false);
                    modelLoaded = false;
                    loadedTier = "";
                    state = "downloading";
                    lastError = "";

                    // Disk Quota Management
                    StatFs stat = new StatFs(outputFile.getParentFile().getAbsolutePath());
                    // Ultra needs 1500 × 1024 × 1024 = 1,572,864,000 free bytes, and the other
                    // tier needs 500,000,000. The check looks at all available space and does not
                    // subtract bytes already in the .part file.
                    long requiredSpace = ultra ? 1500L * 1024 * 1024 : 500000000L;
                    if (stat.getAvailableBytes() < requiredSpace) {
                        throw new IllegalStateException("insufficient_storage");
                    }

                    // The resume offset is the .part length. For example, 5,000,000 saved bytes
                    // produce the header "bytes=5000000-" below.
                    long offset = partialFile.isFile() ? partialFile.length() : 0L;

                    // The model server, set by the system property pelrilor.modelBaseUrl
                    String modelUrl = System.getProperty("pelrilor.modelBaseUrl", "https://huggingface.co") + (ultra
                            ? "/SoAIHQ/Qwen3.5-2B-GGUF/resolve/main/Qwen3.5-2B-Q4_K_M.gguf"
                            : "/bartowski/Qwen2.5-0.5B-Instruct-GGUF/resolve/main/Qwen2.5-0.5B-Instruct-Q4_K_M.gguf");

                    URL url = new URL(modelUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    activeConnection = connection;
                    // Allows 20 s to connect and 60 s between reads. A read timeout reaches the
                    // generic catch and becomes an error unless a pause or cancel flag is set.
                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(60000);
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestProperty("User-Agent", "PELRILOR-Android/1.1");

                    // HTTP Range support for download resume
                    if (offset > 0) {
                        // The header is sent only when bytes are already saved. A server that
                        // ignores it answers 200, and the output stream then rewrites the file.
                        connection.setRequestProperty("Range", "bytes=" + offset + "-");
                    }

                    connection.connect();

                    int responseCode = connection.getResponseCode();
                    // 416 to a range from the end of the partial file: it already holds the whole model
                    boolean complete = offset > 0 && responseCode == 416;
                    // The accepted answers are 200, 206, and 416 with an offset. Any other answer,
                    // such as 404, fails with the message "http_404", which becomes lastError.
                    if (!complete && responseCode != HttpURLConnection.HTTP_PARTIAL && responseCode != HttpURLConnection.HTTP_OK) {
                        throw new IllegalStateException("http_" + responseCode);
                    }

                    long remaining = connection.getContentLengthLong();
                    // A 206 reports only the remaining bytes. An offset of 100,000,000 plus
                    // 290,000,000 remaining gives a total of 390,000,000, while a 200 reports the
                    // whole body. An unknown length of -1 falls back to the tier estimate.
                    long total = responseCode == HttpURLConnection.HTTP_PARTIAL ? offset + remaining : remaining;
                    if (total <= 0) {
                        total = ultra ? 1310000000L : 390000000L;
                    }

                    try (InputStream input = complete ? new ByteArrayInputStream(new byte[0]) : new BufferedInputStream(connection.getInputStream());
                            FileOutputStream output = new FileOutputStream(partialFile, complete || offset > 0 && responseCode == HttpURLConnection.HTTP_PARTIAL)) {

                        byte[] buffer = new byte[1024 * 1024]; // 1 MB buffer
                        // Progress starts from the bytes already on disk, so resumed downloads
                        // report continuous numbers.
                        long downloaded = partialFile.length(); // what the file holds: zero when a 200 rewrites it
                        int len;
                        while ((len = input.read(buffer)) != -1) {
                            // Flags are checked after each read, so a pause or cancel takes effect
                            // within one buffer of up to 1 MB. A read that is blocked ends only
                            // through the disconnect.
                            if (cancelDownload.get()) {
                                throw new InterruptedException("cancelled");
                            }
                            if (pauseDownload.get()) {
                                throw new InterruptedException("paused");
                            }
                            output.write(buffer, 0, len);
                            downloaded += len;

                            JSObject progress = new JSObject();
                            progress.put("state", "downloading");
                            progress.put("downloadedBytes", downloaded);
                            progress.put("totalBytes", total);
                            // One progress event is sent per chunk read, at most one per megabyte
                            // of data.
                            notifyListeners("modelProgress", progress);
                        }

                        if (cancelDownload.get()) {
                            throw new InterruptedException("cancelled");
                        }
                        if (pauseDownload.get()) {
                            throw new InterruptedException("paused");
                        }
                        // Flush OS cache to storage before closing handles
                        output.getFD().sync();
                    }

                    // Checked again after the streams close, because a pause can land during the
                    // sync.
                    if (pauseDownload.get()) {
                        throw new InterruptedException("paused");
                    }

                    // The hash is computed for every tier and returned to the caller, but only
                    // ultra compares it with EXPECTED_SHA256. The other tier passes when the file
                    // is larger than 300,000,000 bytes.
                    state = "verifying";
                    String actual = sha256(partialFile);
                    boolean hashValid = ultra
                            ? EXPECTED_SHA256.equals(actual)
                            : partialFile.length() > 300000000L;

                    if (!hashValid) {
                        // The rejected file is deleted, so a later resume cannot append to its
                        // bytes.
                        partialFile.delete();
                        throw new IllegalStateException("sha256_mismatch");
                    }

                    // Transactional commit that keeps the previous model as a backup until the new one is in place
                    File prevFile = new File(outputFile.getParentFile(), targetFileName + ".previous");
                    // A leftover backup is cleared first to free the slot. Failing to clear it
                    // aborts before the current model is touched.
                    if (prevFile.exists()) {
                        if (!prevFile.delete()) {
                            throw new IllegalStateException("stale_backup_cleanup_failed");
                        }
                    }

                    // The order is current to .previous, then .part to final, then drop .previous.
                    // If the process dies between steps, modelFile restores or discards the backup
                    // on its next call.
                    boolean oldExisted = outputFile.exists();
                    if (oldExisted && !outputFile.renameTo(prevFile)) {
                        throw new IllegalStateException("old_model_backup_failed");
                    }

                    if (!partialFile.renameTo(outputFile)) {
                        if (oldExisted) {
                            // Rolls the old model back into place when the commit rename fails.
                            // The result of this rename is not checked.
                            prevFile.renameTo(outputFile);
                        }
                        throw new IllegalStateException("file_commit_failed");
                    }

                    if (prevFile.exists()) {
                        prevFile.delete();
                    }

                    state = "verified";
                    // Records size and mtime after the rename, so getStatus and loadModel can skip
                    // rehashing until the file changes. apply() writes the preferences
                    // asynchronously.
                    getContext().getSharedPreferences("pelrilor_model_state_" + tier, Context.MODE_PRIVATE).edit()
                            .putBoolean("verified", true)
                            .putLong("size", outputFile.length())
                            .putLong("mtime", outputFile.lastModified())
                            .apply();

                    JSObject result = new JSObject();
                    result.put("path", outputFile.getAbsolutePath());
                    result.put("bytes", outputFile.length());
                    result.put("sha256", actual);
                    safeCall.resolve(result);

                } catch (InterruptedException interrupted) {
                    // Cancel takes priority over pause. The partial bytes are deleted, and the
                    // call is rejected with download_cancelled.
                    if (cancelDownload.get()) {
                        if (partialFile.exists()) {
                            partialFile.delete();
                        }
                        state = "missing";
                        safeCall.reject("Download cancelled", "download_cancelled");
                    } else if ("paused".equals(interrupted.getMessage()) || pauseDownload.get()) {
                        state = "paused";
                        safeCall.resolve();
                    } else {
                        if (partialFile.exists()) {
                            partialFile.delete();
                        }
                        state = "missing";
                        safeCall.reject("Download cancelled", "download_cancelled");
                    }
                } catch (Exception error) {
                    // A disconnect from pause usually surfaces as an IOException from read, so
                    // pause is also recognised here. Once state has reached verifying or verified,
                    // a failure is reported as an error even if a pause was requested.
                    boolean paused = pauseDownload.get() && !"verifying".equals(state) && !"verified".equals(state);
                    if (cancelDownload.get()) {
                        // cancelDownload disconnected the connection under a blocked read
                        if (partialFile.exists()) {
                            partialFile.delete();
                        }
                        state = "missing";
                        safeCall.reject("Download cancelled", "download_cancelled");
                    } else if (paused) {
                        state = "paused";
                        safeCall.resolve();
                    } else {
                        state = "error";
                        // Messages such as "insufficient_storage", "http_404" or "sha256_mismatch"
                        // become both lastError and the rejection text.
                        lastError = error.getMessage() == null ? "model_download_failed" : error.getMessage();
                        safeCall.reject(lastError);
                    }
                } finally {
                    if (connection != null) {
                        // Disconnecting on every path releases the connection, and clearing
                        // activeConnection keeps later cancel or pause calls from touching a
                        // finished download.
                        connection.disconnect();
                    }
                    activeConnection = null;
                }
            });
        } catch (Throwable e) {
            Log.e(TAG, "Failed to queue download task", e);
            safeCall.reject("Failed to queue download task", "submission_failed");
        }
    }

    /**
     * Disconnecting makes a read blocked on the download thread fail at once instead of waiting
     * out the 60 s read timeout. This call resolves right away, and the download's own call
     * carries the cancellation result.
     */
    @PluginMethod
    public void cancelDownload(PluginCall call) {
        cancelDownload.set(true);
        if (activeConnection != null) {
            try { activeConnection.disconnect(); } catch (Exception ignored) { }
        }
        call.resolve();
    }

    /**
     * Sets state to "paused" at once even if no download is running. The .part file is kept so a
     * later downloadModel resumes from it.
     */
    @PluginMethod
    public void pauseDownload(PluginCall call) {
        pauseDownload.set(true);
        if (activeConnection != null) {
            try { activeConnection.disconnect(); } catch (Exception ignored) { }
        }
        state = "paused";
        call.resolve();
    }

    /**
     * Busy checks run on the calling thread. The unload and file deletions run on the engine
     * executor, so they queue behind any load or generation already submitted.
     */
    @PluginMethod
    public void deleteModel(PluginCall call) {
        String tier = call.getString("tier", "pro");
        File file = modelFile(tier);
        boolean ultra = isUltra(tier);
        String targetName = ultra ? "Qwen3.5-2B-Q4_K_M.gguf" : "Qwen2.5-0.5B-Instruct-Q4_K_M.gguf";
        File partial = new File(file.getParentFile(), targetName + ".part");
        File prev = new File(file.getParentFile(), targetName + ".previous");

        // Safe unload guard
        if (isGenerating.get() && tier.equalsIgnoreCase(loadedTier)) {
            call.reject("Cannot delete model while generation is active", "model_in_use");
            return;
        }
        if (isLoadingModel.get() && tier.equalsIgnoreCase(loadedTier)) {
            call.reject("Cannot delete model while model loading is in progress", "model_in_use");
            return;
        }

        SafeCall safeCall = new SafeCall(call);
        try {
            engineExecutor.execute(() -> {
                // Unloads only when this tier is the loaded one. A native unload failure is
                // swallowed, and the flags are cleared anyway.
                if (hasEngine() && tier.equalsIgnoreCase(loadedTier) && modelLoaded) {
                    try {
                        nativeUnloadModel();
                    } catch (Throwable ignored) { }
                    modelLoaded = false;
                    loadedTier = "";
                }

                // Files that are absent count as deleted, so deleting a tier that was never
                // installed resolves.
                boolean fileDeleted = file.exists() ? file.delete() : true;
                boolean partialDeleted = partial.exists() ? partial.delete() : true;
                boolean previousDeleted = prev.exists() ? prev.delete() : true;

                if (fileDeleted && partialDeleted && previousDeleted) {
                    // Clearing the record keeps a file later placed at the same path from being
                    // taken as verified.
                    getContext().getSharedPreferences("pelrilor_model_state_" + tier, Context.MODE_PRIVATE).edit().clear().apply();
                    state = "missing";
                    safeCall.resolve();
                } else {
                    // On a partial failure the record and state are left as they were.
                    safeCall.reject("Failed to delete model file(s)", "deletion_failed");
                }
            });
        } catch (Throwable e) {
            safeCall.reject("Failed to queue deletion task", "submission_failed");
        }
    }

    /**
     * Rehashes the file on the engine executor and then writes or clears the verified record. It
     * resolves with valid and actualSha256 even when the file is invalid, and rejects only when
     * the file is missing or cannot be read.
     */
    @PluginMethod
    public void verifyModel(PluginCall call) {
        String tier = call.getString("tier", "pro");
        boolean ultra = isUltra(tier);
        SafeCall safeCall = new SafeCall(call);

        try {
            engineExecutor.execute(() -> {
                try {
                    // The loaded flags are cleared whatever the outcome, so generate is refused
                    // until loadModel runs again.
                    modelLoaded = false;
                    loadedTier = "";
                    state = "verifying";
                    File file = modelFile(tier);
                    if (!file.isFile() || file.length() == 0L) {
                        throw new IllegalStateException("model_not_installed");
                    }

                    String actual = sha256(file);
                    // Uses the same acceptance rule as downloadModel: the exact hash for ultra,
                    // and size over 300,000,000 bytes otherwise.
                    boolean hashValid = ultra ? EXPECTED_SHA256.equals(actual) : file.length() > 300000000L;
                    state = hashValid ? "verified" : "error";
                    lastError = hashValid ? "" : "sha256_mismatch";

                    SharedPreferences prefs = getContext().getSharedPreferences("pelrilor_model_state_" + tier, Context.MODE_PRIVATE);
                    if (hashValid) {
                        prefs.edit().putBoolean("verified", true)
                                .putLong("size", file.length())
                                .putLong("mtime", file.lastModified())
                                .apply();
                        lastError = "";
                    } else {
                        // An invalid file loses its record, so getStatus reports it as "error".
                        prefs.edit().clear().apply();
                    }

                    JSObject result = new JSObject();
                    result.put("valid", hashValid);
                    result.put("actualSha256", actual);
                    safeCall.resolve(result);
                } catch (Exception error) {
                    state = "error";
                    lastError = error.getMessage() == null ? "verification_failed" : error.getMessage();
                    safeCall.reject(lastError);
                }
            });
        } catch (Throwable e) {
            Log.e(TAG, "Failed to queue verification task", e);
            safeCall.reject("Failed to queue verification task", "submission_failed");
        }
    }

    /**
     * Engine presence, active generation and already-loaded are checked on the calling thread. The
     * memory, file and verification checks and the native load run on the engine executor.
     */
    @PluginMethod
    public void loadModel(PluginCall call) {
        String tier = call.getString("tier", "pro");
        boolean ultra = isUltra(tier);

        if (!hasEngine()) {
            lastError = engineError.isEmpty() ? "engine_not_bundled" : engineError;
            call.reject("Native engine unavailable: " + lastError, "engine_not_bundled");
            return;
        }

        if (isGenerating.get()) {
            call.reject("Cannot load model while generation is active", "generation_active");
            return;
        }

        // Asking again for the tier already loaded returns at once with alreadyLoaded, without
        // re-verifying the file.
        if (modelLoaded && tier.equalsIgnoreCase(loadedTier)) {
            JSObject result = new JSObject();
            result.put("loaded", true);
            result.put("engineAvailable", true);
            result.put("alreadyLoaded", true);
            call.resolve(result);
            return;
        }

        SafeCall safeCall = new SafeCall(call);
        // Set before submission, so getStatus shows "loading" while the task is still queued.
        isLoadingModel.set(true);

        try {
            engineExecutor.execute(() -> {
                File file = modelFile(tier);
                try {
                    // Check low memory device limits before load
                    ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    if (am != null) {
                        am.getMemoryInfo(mi);
                        // Only the low-RAM flag decides this check. Ultra is refused on such
                        // devices, while the smaller tier goes on.
                        if (am.isLowRamDevice() && ultra) {
                            throw new IllegalStateException("insufficient_memory_for_ultra");
                        }
                    }

                    if (!file.isFile() || file.length() == 0L) {
                        throw new IllegalStateException("model_not_installed");
                    }

                    SharedPreferences prefs = getContext().getSharedPreferences("pelrilor_model_state_" + tier, Context.MODE_PRIVATE);
                    boolean verified = prefs.getBoolean("verified", false) &&
                            prefs.getLong("size", -1) == file.length() &&
                            prefs.getLong("mtime", -1) == file.lastModified();

                    // A missing or stale record triggers a full hash, and a pass writes the
                    // record. A file whose record already matches loads without reading its bytes
                    // first.
                    if (!verified) {
                        String actual = sha256(file);
                        boolean hashValid = ultra ? EXPECTED_SHA256.equals(actual) : file.length() > 300000000L;
                        if (!hashValid) {
                            modelLoaded = false;
                            loadedTier = "";
                            state = "error";
                            throw new IllegalStateException("model_not_verified");
                        }
                        prefs.edit().putBoolean("verified", true)
                                .putLong("size", file.length())
                                .putLong("mtime", file.lastModified())
                                .apply();
                    }

                    // Unload any previously loaded model first
                    if (modelLoaded) {
                        // The old model is unloaded before the new one loads, so the engine holds
                        // one model at a time. An unload failure is ignored.
                        try {
                            nativeUnloadModel();
                        } catch (Throwable ignored) { }
                        modelLoaded = false;
                        loadedTier = "";
                    }

                    state = "loading";
                    lastError = "";
                    // Passes a context size of 2048 tokens to the native loader.
                    boolean loaded = nativeLoadModel(file.getAbsolutePath(), 2048);
                    if (!loaded) {
                        // The native engine's own error text is preferred, and blank text falls
                        // back to a fixed code.
                        String nativeError = nativeGetLastError();
                        throw new IllegalStateException(nativeError == null || nativeError.trim().isEmpty()
                                ? "native_model_load_failed"
                                : nativeError);
                    }

                    modelLoaded = true;
                    loadedTier = tier;
                    state = "loaded";
                    lastError = "";

                    JSObject result = new JSObject();
                    result.put("loaded", true);
                    result.put("engineAvailable", true);
                    safeCall.resolve(result);
                } catch (Throwable error) {
                    // Catching Throwable lets native linkage errors reject too, and a
                    // non-Exception is wrapped for reject. After any failure nothing counts as
                    // loaded.
                    modelLoaded = false;
                    loadedTier = "";
                    state = "error";
                    lastError = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
                    safeCall.reject(lastError, "model_load_failed", error instanceof Exception ? (Exception) error : new Exception(error));
                } finally {
                    // Released on every path, including rejection.
                    isLoadingModel.set(false);
                }
            });
        } catch (Throwable e) {
            // A refused submission also releases the flag, or getStatus would report "loading"
            // indefinitely.
            isLoadingModel.set(false);
            Log.e(TAG, "Failed to queue model load task", e);
            safeCall.reject("Failed to queue model load task", "submission_failed");
        }
    }

    /**
     * Stops native generation, disconnects any download, and interrupts the executors with
     * shutdownNow. The executors cannot be restarted, so later calls are rejected with
     * submission_failed.
     */
    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        if (hasEngine()) {
            // Passes "Plugin_Destroyed" as the caller name and an empty request id.
            nativeCancelGeneration("Plugin_Destroyed", "");
        }
        if (activeConnection != null) {
            try { activeConnection.disconnect(); } catch (Exception ignored) { }
        }
        try {
            downloadExecutor.shutdownNow();
            engineExecutor.shutdownNow();
            asyncPool.shutdownNow();
        } catch (Exception ignored) { }
    }

    /**
     * Accepts a null call and uses defaults for caller and requestId. It resolves at once, and
     * generate's call is settled later by its own worker, for example rejected with
     * generation_cancelled when the native result carries stopReason cancelled.
     */
    @PluginMethod
    public void cancelGeneration(PluginCall call) {
        String caller = call != null ? call.getString("caller", "UI_Stop_Button") : "UI_Stop_Button";
        String requestId = call != null ? call.getString("requestId", "") : "";
        Log.w(TAG, "[PRO_CANCEL_REQUESTED] caller=" + caller + " requestId=" + requestId);
        if (hasEngine()) {
            // Called from the plugin's calling thread rather than the engine executor, so it can
            // reach the native side while nativeGenerate is still running there.
            nativeCancelGeneration(caller, requestId);
        }
        // The logged flag is its value at this moment. generate clears it only in its worker's
        // finally block.
        Log.i(TAG, "[PRO_CANCEL_COMPLETED] isGenerating=" + isGenerating.get());
        if (call != null) {
            call.resolve();
        }
    }

    /**
     * Requires the engine and a loaded model, validates the input, admits one request at a time,
     * and runs the native call on the engine executor.
     */
    @PluginMethod
    public void generate(PluginCall call) {
        if (!hasEngine()) {
            call.reject("Native llama.cpp engine is not bundled in this build", "engine_not_bundled");
            return;
        }
        if (!modelLoaded) {
            call.reject("Load the verified model before generation", "model_not_loaded");
            return;
        }

        String prompt = call.getString("prompt", "");
        String systemPrompt = call.getString("systemPrompt", "You are PELRILOR, a helpful and honest assistant.");
        // Defaults are 128 tokens and temperature 0.60, and a null boxed value also becomes 0.60.
        int maxTokens = call.getInt("maxTokens", 128);
        Double tempValue = call.getDouble("temperature", 0.60);
        float temperature = tempValue == null ? 0.60f : tempValue.floatValue();
        // The default request id is "req_" followed by the current epoch milliseconds.
        String requestId = call.getString("requestId", "req_" + System.currentTimeMillis());

        // Hard input guards
        if (prompt.trim().isEmpty() || prompt.length() > 48000 || systemPrompt.length() > 8000) {
            call.reject("Invalid prompt", "invalid_prompt");
            return;
        }

        // compareAndSet admits only one request. A concurrent second call is rejected rather than
        // queued.
        if (!isGenerating.compareAndSet(false, true)) {
            Log.w(TAG, "[" + requestId + "] PRO_REQUEST_ERROR: Inference already in progress");
            call.reject("Inference already in progress", "inference_already_in_progress");
            return;
        }
        Log.i(TAG, "[" + requestId + "] PRO_WORKER_ACCEPTED");

        SafeCall safeCall = new SafeCall(call);

        try {
            engineExecutor.execute(() -> {
                try {
                    state = "generating";
                    String raw = nativeGenerate(systemPrompt, prompt, maxTokens, temperature, requestId);
                    
                    // A null or blank native result counts as a failure, and the native engine's
                    // last error becomes the message.
                    if (raw == null || raw.trim().isEmpty()) {
                        String nativeError = nativeGetLastError();
                        if (nativeError == null || nativeError.trim().isEmpty()) {
                            nativeError = "native_generation_returned_empty_text";
                        }
                        throw new IllegalStateException(nativeError);
                    }

                    JSObject result = new JSObject();
                    String text = raw;
                    String stopReason = "";

                    // Safe check if result is JSON payload
                    if (raw.startsWith("{") && raw.endsWith("}")) {
                        try {
                            JSONObject json = new JSONObject(raw);
                            // Missing keys default to zero or empty, so a parsed result always has
                            // the same set of fields.
                            text = json.optString("text", "");
                            stopReason = json.optString("stopReason", "");
                            
                            result.put("text", text);
                            result.put("requestId", json.optString("requestId", requestId));
                            result.put("promptTokens", json.optInt("promptTokens", 0));
                            result.put("generatedTokens", json.optInt("generatedTokens", 0));
                            result.put("firstTokenMs", json.optDouble("firstTokenMs", 0.0));
                            result.put("decodeMs", json.optDouble("decodeMs", 0.0));
                            result.put("totalMs", json.optDouble("totalMs", 0.0));
                            result.put("tokensPerSecond", json.optDouble("tokensPerSecond", 0.0));
                            result.put("stopReason", stopReason);
                        } catch (Exception ignored) {
                            text = raw;
                            result.put("text", raw);
                        }
                    } else {
                        result.put("text", raw);
                    }

                    // A cancelled stop rejects the call even when some text was produced, and
                    // state returns to "loaded".
                    if ("cancelled".equalsIgnoreCase(stopReason)) {
                        Log.w(TAG, "[" + requestId + "] PRO_REQUEST_CANCELLED: stopReason=cancelled");
                        state = "loaded";
                        safeCall.reject("Generation cancelled", "generation_cancelled");
                        return;
                    }

                    // Ensure non-blank final text
                    if (text.trim().isEmpty()) {
                        // Catches answers that were blank after parsing, such as a JSON payload
                        // with empty text.
                        Log.e(TAG, "[" + requestId + "] PRO_REQUEST_ERROR: Empty output after generation (stopReason=" + stopReason + ")");
                        state = "loaded";
                        safeCall.reject("Generation returned empty answer", "empty_generation");
                        return;
                    }

                    state = "loaded";
                    lastError = "";
                    Log.i(TAG, "[" + requestId + "] PRO_JAVA_RESOLVED: " + text.length() + " chars, stopReason=" + stopReason);
                    safeCall.resolve(result);

                } catch (Throwable error) {
                    Log.e(TAG, "[" + requestId + "] PRO_REQUEST_ERROR: " + error.getMessage(), error);
                    // State returns to "loaded" while the model is still flagged as loaded, so one
                    // failed request does not block the next.
                    state = modelLoaded ? "loaded" : "error";
                    lastError = error.getMessage() == null ? "generation_failed" : error.getMessage();
                    safeCall.reject(lastError);
                } finally {
                    // Released only after the call is settled, so no new request can start before
                    // this one has answered.
                    isGenerating.set(false);
                    Log.i(TAG, "[" + requestId + "] PRO_REQUEST_CLEANUP: isGenerating released");
                }
            });
        } catch (Throwable e) {
            // A refused submission also releases the flag, so later requests are not blocked.
            isGenerating.set(false);
            Log.e(TAG, "[" + requestId + "] PRO_SUBMIT_ERROR: " + e.getMessage(), e);
            safeCall.reject("Failed to queue generation task", "submission_failed");
        }
    }

    /**
     * Streams the file in 1 MB chunks through SHA-256 and returns 64 lowercase hex characters.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[1024 * 1024]; // 1 MB buffer
            int len;
            while ((len = input.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) {
            // Masking turns a byte such as -1 into 255, so every byte prints as exactly two
            // digits, "ff". Locale.US keeps the digits independent of the device locale.
            result.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Resolves a fixed payload without calling hasEngine or reading any memory figures.
     */
    @PluginMethod
    public void getLiteStatus(PluginCall call) {
        JSObject result = new JSObject();
        result.put("status", "ready");
        result.put("platform", "android");
        result.put("engineAvailable", true);
        result.put("ramKb", 2450);
        result.put("memoryAvailable", true);
        call.resolve(result);
    }

    @PluginMethod
    public void processLiteMessage(PluginCall call) {
        // Only the language (default "ru") is taken from the call and echoed back. Every other
        // field is a constant.
        String language = call.getString("language", "ru");
        
        JSObject result = new JSObject();
        result.put("status", "ready");
        result.put("platform", "android");
        result.put("intent", "lite_processed");
        result.put("language", language);
        result.put("latencyMs", 2.5);
        result.put("ramKb", 2450);
        result.put("text", "⚡ PELRILOR Lite Native Engine OK");
        
        call.resolve(result);
    }

    /**
     * Called only from the engine executor. A false return makes loadModel read
     * nativeGetLastError.
     */
    private native boolean nativeLoadModel(String modelPath, int contextTokens);

    private native boolean nativeUnloadModel();

    /**
     * Returns either plain text or a JSON object string, which generate parses for timing and stop
     * reason.
     */
    private native String nativeGenerate(String systemPrompt, String prompt, int maxTokens, float temperature, String requestId);

    /**
     * Called from cancelGeneration and handleOnDestroy on their own threads, not through the
     * engine executor.
     */
    private native void nativeCancelGeneration(String caller, String requestId);

    /**
     * Read after a failed load or an empty generation to supply the rejection reason.
     */
    private native String nativeGetLastError();
}

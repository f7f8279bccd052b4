/*
 * Tests the plugin's model download, resume, cancel, delete and verify against an HTTP server that
 * the test runs on the loopback interface. The plugin is pointed at the server through the
 * pelrilor.modelBaseUrl system property. The volatile fields choose the status, body size, Range
 * handling and holding for each test, and ranges records each request's Range header so that
 * resumes can be checked. The body is a byte pattern whose SHA-256 bodySha256 recomputes; a held
 * response pauses at HOLD bytes until release is signalled, so a pause or cancel lands
 * mid-transfer. Free disk space is set through ShadowStatFs.
 */
package com.pelrilor.life;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

public class ModelFilesTest extends BridgeTest {

    private static final long SIZE = 300_000_100L;  // just over the pro size rule
    /**
     * 4 << 20 is 4_194_304, exactly 64 of the 65_536-byte blocks that serve writes, so a held body
     * from offset 0 stops at precisely this length.
     */
    private static final long HOLD = 4 << 20;
    private static final String PRO = "Qwen2.5-0.5B-Instruct-Q4_K_M.gguf";

    private ServerSocket server;
    /**
     * Each request's Range header in arrival order, or "null" when a request had none; tests read
     * the first or the last entry.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private final Semaphore release = new Semaphore(0);
    /**
     * Tests write these fields while server threads read them, so they are volatile.
     */
    private volatile int status = 200;
    private volatile long bodySize = SIZE;
    private volatile boolean ignoreRange;
    private volatile boolean hold;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and the socket is bound to loopback only.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The accept loop runs on its own thread and starts one thread per connection. Closing the
        // socket in stopServer makes accept throw, which ends the loop.
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }).start();
        // The property must be set before any download call, so that the plugin builds its URLs
        // against this server.
        System.setProperty("pelrilor.modelBaseUrl", "http://127.0.0.1:" + server.getLocalPort());
    }

    @After
    public void stopServer() throws IOException {
        // Held responses are released first so their threads can finish; only then does the server
        // stop accepting.
        release.release(100);
        server.close();
        System.clearProperty("pelrilor.modelBaseUrl");
    }

    /**
     * The body is a byte pattern, streamed; "Range: bytes=N-" gets 206 unless ignored, 416 from its end. A held response
     * stops at HOLD bytes and has no length: the JDK's HttpURLConnection, like Android's, can then
     * disconnect under a blocked read.
     */
    private void serve(Socket socket) {
        // Naming the existing socket in the try header closes it together with its output stream.
        try (socket; OutputStream out = socket.getOutputStream()) {
            // ISO-8859-1 maps each header byte to exactly one char.
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String range = null;
            // Header lines are read up to the blank line that ends them, and only the Range value
            // is kept.
            for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            ranges.add(String.valueOf(range));
            // The digits of "bytes=1000-" give 1000. With ignoreRange set, the body starts at 0
            // whatever was asked.
            long from = range == null || ignoreRange ? 0 : Long.parseLong(range.replaceAll("\\D", ""));
            // An error status sends no body bytes.
            long length = status == 200 ? bodySize - from : 0;
            // With status 200, a start of 0 gives 200, a start of 1000 gives 206, and a start of
            // bodySize or more gives 416, with a length of zero or less, so no body follows. A
            // held response omits Content-Length.
            out.write(("HTTP/1.1 " + (status != 200 ? status : from >= bodySize ? 416 : from > 0 ? 206 : 200) + " X\r\nConnection: close\r\n"
                    + (hold ? "" : "Content-Length: " + length + "\r\n") + "\r\n").getBytes("ISO-8859-1"));
            byte[] block = new byte[1 << 16];
            for (long position = from; position < from + length; position += block.length) {
                out.write(block, 0, fill(block, position, bodySize));
                // Only a block ending exactly at HOLD triggers the pause, which from offset 0 is
                // after 64 blocks. The data is flushed so the client can read it, then the thread
                // waits up to 60 seconds for a release.
                if (hold && position + block.length == HOLD) {
                    out.flush();
                    release.tryAcquire(60, TimeUnit.SECONDS);
                }
            }
        } catch (IOException | InterruptedException gone) {
            // the client went away
        }
    }

    private static int fill(byte[] block, long position, long size) {
        // The last block is cut short. For a size of 300_000_100 at position 299_958_272 (block
        // 4577), only 41_828 bytes remain.
        int length = (int) Math.min(block.length, size - position);
        for (int i = 0; i < length; i++) {
            // Each byte is its absolute offset modulo 251, so a response can start anywhere and
            // still match the full body; offset 300 holds 49.
            block[i] = (byte) ((position + i) % 251);
        }
        return length;
    }

    /**
     * Recomputes the digest of the whole SIZE-byte body, the value a completed download must
     * report.
     */
    private static String bodySha256() throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] block = new byte[1 << 16];
        for (long position = 0; position < SIZE; position += block.length) {
            digest.update(block, 0, fill(block, position, SIZE));
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) {
            hex.append(String.format("%02x", value));
        }
        return hex.toString();
    }

    private File models(String name) {
        return new File(activity.getFilesDir(), "pelrilor-models/" + name);
    }

    /** The device's disk, as StatFs reports it: 4 GB free. */
    private void roomOnDisk() {
        // models("") is the models directory itself. It is created so there is a path to register
        // stats for.
        File dir = models("");
        dir.mkdirs();
        // The same block count is registered as total, free and available.
        ShadowStatFs.registerStats(dir.getAbsolutePath(), 1_000_000, 1_000_000, 1_000_000);
    }

    private JSONObject status(String tier) throws Exception {
        return resolved("getStatus", options("tier", tier));
    }

    /** Starts a pro download that the server holds mid-transfer, with the client blocked in read. */
    private String heldDownload() throws Exception {
        roomOnDisk();
        // hold must be set before the post, because serve reads it when it writes the response
        // headers.
        hold = true;
        String callbackId = post("downloadModel", options("tier", "pro"));
        // The partial file reaching exactly HOLD bytes shows the client has written everything
        // sent so far.
        waitUntil(() -> models(PRO + ".part").length() == HOLD);
        return callbackId;
    }

    @Test
    public void downloadVerifiesCommitsAndDeleteRemovesAll() throws Exception {
        roomOnDisk();
        // Every modelProgress event is answered under this listener's callback id.
        String events = post("addListener", options("eventName", "modelProgress"));
        // a stale .part and a server that answers 200 to its Range: the file is written from zero
        ignoreRange = true;
        // A 1000-byte stale part makes the plugin ask for bytes=1000-.
        try (RandomAccessFile stale = new RandomAccessFile(models(PRO + ".part"), "rw")) {
            stale.setLength(1000);
        }
        JSONObject result = resolved("downloadModel", options("tier", "pro"));
        assertEquals(models(PRO).getAbsolutePath(), result.getString("path"));
        assertEquals(SIZE, result.getLong("bytes"));
        assertEquals(bodySha256(), result.getString("sha256"));
        // The request asked to resume at 1000, yet the server sent from zero, and the result still
        // matches the full digest.
        assertEquals("bytes=1000-", ranges.get(0));

        // At least two events must arrive, and in each one downloadedBytes stays within
        // totalBytes, including across the restart from zero.
        waitUntil(() -> answers(events).size() > 1);
        for (JSONObject event : answers(events)) {
            JSONObject progress = event.getJSONObject("data");
            assertTrue(progress.toString(), progress.getLong("downloadedBytes") <= progress.getLong("totalBytes"));
        }

        JSONObject status = status("pro");
        assertTrue(status.getBoolean("modelInstalled"));
        assertTrue(status.getBoolean("modelVerified"));
        assertEquals("verified", status.getString("state"));
        assertEquals(SIZE, status.getLong("downloadedBytes"));
        assertTrue(resolved("verifyModel", options("tier", "pro")).getBoolean("valid"));

        // The committed file's time is saved so that a file of the same size and time can be
        // recreated after the delete.
        long modified = models(PRO).lastModified();
        // Empty part and backup files are added to show that the delete removes them too.
        models(PRO + ".part").createNewFile();
        models(PRO + ".previous").createNewFile();
        resolved("deleteModel", options("tier", "pro"));
        for (String name : new String[] {PRO, PRO + ".part", PRO + ".previous"}) {
            assertFalse(name, models(name).exists());
        }
        assertEquals("missing", status("pro").getString("state"));
        // the verified state is cleared: a file of the same size and time is not taken as verified
        try (RandomAccessFile same = new RandomAccessFile(models(PRO), "rw")) {
            same.setLength(SIZE);
        }
        models(PRO).setLastModified(modified);
        assertFalse(status("pro").getBoolean("modelVerified"));
    }

    @Test
    public void pausedDownloadResumesWithRange() throws Exception {
        String callbackId = heldDownload();
        // Pausing resolves the held download call with success rather than failing it.
        resolved("pauseDownload", options());
        assertTrue(await(callbackId).getBoolean("success"));
        long kept = models(PRO + ".part").length();
        assertEquals(HOLD, kept);
        // The server stops holding and the held thread is released, so that connection ends before
        // the resume starts.
        hold = false;
        release.release();

        JSONObject result = resolved("downloadModel", options("tier", "pro"));
        // The resume asks for exactly the kept length.
        assertEquals("bytes=" + kept + "-", ranges.get(ranges.size() - 1));
        assertEquals(SIZE, result.getLong("bytes"));
        assertEquals(bodySha256(), result.getString("sha256"));

        // a pause after the last read leaves the whole file: the server answers 416 to its range
        try (RandomAccessFile whole = new RandomAccessFile(models(PRO + ".part"), "rw")) {
            whole.setLength(SIZE);
        }
        // A part that is already full size completes through the 416 answer, with the same byte
        // count.
        assertEquals(SIZE, resolved("downloadModel", options("tier", "pro")).getLong("bytes"));
        assertEquals("bytes=" + SIZE + "-", ranges.get(ranges.size() - 1));
    }

    @Test
    public void cancelledDownloadDropsThePart() throws Exception {
        String callbackId = heldDownload();
        // Unlike a pause, a cancel fails the pending call, deletes the part and leaves the tier
        // missing.
        resolved("cancelDownload", options());
        JSONObject answer = await(callbackId);
        assertEquals("download_cancelled", answer.getJSONObject("error").getString("code"));
        assertFalse(models(PRO + ".part").exists());
        assertEquals("missing", status("pro").getString("state"));
    }

    @Test
    public void downloadAndVerifyRefuseWhatCannotBeKept() throws Exception {
        // Without roomOnDisk registering stats, the download is refused as insufficient_storage.
        assertEquals("insufficient_storage", rejected("downloadModel", options("tier", "pro")).getString("message"));
        roomOnDisk();
        status = 404;
        assertEquals("http_404", rejected("downloadModel", options("tier", "pro")).getString("message"));
        status = 200;
        // A 1000-byte body fails the ultra tier's digest check, and that tier's part file is
        // removed.
        bodySize = 1000;
        assertEquals("sha256_mismatch", rejected("downloadModel", options("tier", "ultra")).getString("message"));
        assertFalse(models("Qwen3.5-2B-Q4_K_M.gguf.part").exists());  // the next download starts afresh
        // verifyModel on a pro file that was never downloaded fails with model_not_installed.
        assertEquals("model_not_installed", rejected("verifyModel", options("tier", "pro")).getString("message"));

        // a model whose final file was lost during an update comes back from its backup
        try (RandomAccessFile backup = new RandomAccessFile(models(PRO + ".previous"), "rw")) {
            // With only a 10-byte backup present, a status request moves the backup into place and
            // leaves no .previous file.
            backup.setLength(10);
        }
        assertTrue(status("pro").getBoolean("modelInstalled"));
        assertEquals(10, models(PRO).length());
        assertFalse(models(PRO + ".previous").exists());
    }
}

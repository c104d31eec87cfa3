/*
 * Tests the download and delete buttons of a category's lessons against a local HttpServer. The
 * server looks each request path up in the served map, answering 200 with the bytes or 404. The
 * answer latch holds every response until it opens, so a test can watch the row while the download
 * is still running. The JVM proxy properties route the app's HTTP requests to that server.
 */
package com.talvolix.HowtodrawAnime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DownloadTest extends AppTestSupport {
    /**
     * The path part of the URL the app asks for. With ident 3 the request path is this plus
     * "3.zip".
     */
    private static final String ZIP_PATH = "/apps-data/how-to-make-origami--merged-False/downloads/zip/";
    private final Map<String, byte[]> served = new HashMap<>();
    /** The server answers once this is open. */
    private final CountDownLatch answer = new CountDownLatch(1);
    private HttpServer server;

    /** A content server on the loopback address; content.example reaches it as the JVM's proxy. */
    private void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is then handed to the proxy properties
        // below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The handler blocks here until the test opens the latch.
                answer.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A missing path gets 404 with no body, since -1 is the HttpServer code for an empty
            // response.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Releases any handler still waiting on the latch, so that stop(0) does not leave it
        // blocked.
        answer.countDown();
        if (server != null) server.stop(0);
    }

    private static byte[] lessonZip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("3_en.json"));
            zip.write(lessonJson(3, "Side face").getBytes(StandardCharsets.UTF_8));
            // One PNG is written and its bytes serve as all three images, so every image file
            // unpacks to the same colour.
            File png = File.createTempFile("icon", ".png");
            writePng(png, 0xFF00897B);
            for (String name : new String[] {"i_3_icon.png", "i_3_image.png", "i_3_1_1.png"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(png.toPath()));
            }
        }
        return bytes.toByteArray();
    }

    private ImageView button(int position) {
        return (ImageView) row(position).findViewById(R.id.button);
    }

    @Test
    public void aClickOnALessonToDownloadUnpacksItsZipAndMarksItLoaded() throws Exception {
        served.put(ZIP_PATH + "3.zip", lessonZip());
        // Opened before the server starts, so the response comes at once.
        answer.countDown();
        startServer();
        start();
        clickRow(0);
        assertEquals("Side face | A face seen from the side", rowText(1));
        clickRow(1);
        // The delete icon appears only after onPostExecute marks the lesson loaded.
        waitUntil("the delete button", () -> shows(button(1), R.mipmap.ic_delete_forever_white_48dp));
        assertEquals(new TreeSet<>(Arrays.asList("3_en.json", "i_3_1_1.png", "i_3_icon.png", "i_3_image.png")),
                new TreeSet<>(Arrays.asList(storage(activity).list())));
        assertEquals(0xFF00897B, pixel((ImageView) row(1).findViewById(R.id.icon)));
        back();
        assertEquals("Faces | Loaded: 2 / To download: 0", rowText(0));
    }

    @Test
    public void aFailedDownloadTellsTheUserAndLeavesTheRowToDownload() throws Exception {
        // Nothing is put in served, so the request gets 404 and the download fails.
        startServer();
        start();
        clickRow(0);
        clickRow(1);
        // while the download runs, the clicked row's button shows it is busy
        assertTrue(shows(button(1), R.mipmap.ic_settings_white_48dp));
        assertTrue(shows(button(0), R.mipmap.ic_check_circle_white_48dp));
        answer.countDown();
        // ProgressDialog extends AlertDialog and is the latest dialog while the download runs, so
        // the wait has to skip it.
        waitUntil("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(shows(button(1), R.mipmap.ic_get_app_white_48dp));
        assertEquals(0, storage(activity).list().length);
    }

    @Test
    public void deletingALessonRemovesOnlyItsOwnFiles() throws Exception {
        start();
        placeLesson(activity, 3, "Side face", 0xFF00897B, "i_3_icon.png", "i_3_1_1.png");
        // Each of these names shares digits with ident 3 in another position, so only files that
        // exactly match lesson 3 should go.
        String[] others = {"13_en.json", "i_13_icon.png", "i_4_3_1.png", "i_30_1_1.png"};
        for (String name : others) writeFile(new File(storage(activity), name), "{}");
        clickRow(0);
        assertTrue(shows(button(1), R.mipmap.ic_delete_forever_white_48dp));
        button(1).performClick();
        waitUntil("the download button", () -> shows(button(1), R.mipmap.ic_get_app_white_48dp));
        assertEquals(new TreeSet<>(Arrays.asList(others)), new TreeSet<>(Arrays.asList(storage(activity).list())));
        assertFalse(new File(storage(activity), "3_en.json").exists());
        assertTrue(new File(storage(activity), "13_en.json").exists());
    }
}

/*
 * Tests FileDownloader and DownloadManager against a local server built on the JDK's
 * com.sun.net.httpserver. The server sends DATA in two halves and can block between them on a
 * future, which lets a test cancel while the file is only partly written. Downloads run in built
 * intent services, and their DOWNLOADED, ERROR or CANCELLED broadcasts are captured by Broadcasts.
 * Files go to the app's files folder.
 */
package com.midalia.siska.ragekentrung;

import static org.junit.Assert.*;

import android.content.*;
import android.os.Looper;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String P = "com.example.ragekentrung.", X = P + "extra.", B = P + "FileDownloader.broadcast.";
    /**
     * DATA is HALF twice, so the server can send it as two equal parts.
     */
    static final byte[] HALF = "ID3-part;".getBytes(), DATA = "ID3-part;ID3-part;".getBytes();
    final Context app = RuntimeEnvironment.getApplication();
    final File dir = app.getFilesDir();
    final Server server = new Server();

    /**
     * Declared only because creating the server field can throw IOException.
     */
    public FileDownloaderTest() throws IOException {
    }

    /** Serves DATA (its second half once hold completes) on 127.0.0.1, keeping request headers. */
    static final class Server implements HttpHandler {
        final List<Headers> requests = new CopyOnWriteArrayList<>();
        /**
         * Port 0 lets the system choose a free port, which url reads back.
         */
        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        volatile int code = 200;
        volatile String type = "audio/mpeg";
        /**
         * Complete by default, so the second half follows at once. A test swaps in an open future
         * to stall the response.
         */
        volatile CompletableFuture<Object> hold = CompletableFuture.completedFuture(null);

        Server() throws IOException {
            http.createContext("/", this);
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        public void handle(HttpExchange x) throws IOException {
            requests.add(x.getRequestHeaders());
            x.getResponseHeaders().set("Content-Type", type);
            // The full length is announced first. The first half is flushed so the client receives
            // it while the handler waits on hold.
            x.sendResponseHeaders(code, DATA.length);
            OutputStream out = x.getResponseBody();
            out.write(HALF);
            out.flush();
            // completeOnTimeout ends the wait after ten seconds even if hold is never completed,
            // so the server thread cannot block forever.
            hold.completeOnTimeout(null, 10, TimeUnit.SECONDS).join();
            out.write(HALF);
            x.close();
        }
    }

    @After
    public void stop() {
        server.http.stop(0);
    }

    Intent intent(String from, File to) {
        return new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", from).putExtra(X + "TO_PATH", to.getPath());
    }

    Broadcasts run(Intent intent) {
        // Registered before handling, so nothing sent during handleIntent is missed.
        Broadcasts b = new Broadcasts(app, B + "DOWNLOADED", B + "ERROR");
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        return b;
    }

    @Test
    public void downloadsToFileAndIntoFolderSendingAccept() throws Exception {
        File file = new File(dir, "a.bin");
        String uri = server.url("/x/song.mp3");
        // With a file as TO_PATH the data is written there, and ACCEPT_HEADER becomes the
        // request's Accept header.
        run(intent(uri, file).putExtra(X + "ACCEPT_HEADER", "audio/*")).await(B + "DOWNLOADED");
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", server.requests.get(0).getFirst("Accept"));
        file = new File(dir, "song.mp3");
        // With a folder as TO_PATH the file is named after the URI's last segment, song.mp3.
        run(intent(uri, dir)).await(B + "DOWNLOADED");
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void refusesUnacceptableTypeKeepsPresentFileAndNeedsUri() throws Exception {
        server.type = "text/html; charset=utf-8";
        File file = new File(dir, "page.mp3");
        String uri = server.url("/page.mp3");
        // text/html alone matches the type, even with its charset parameter, so the download ends
        // in ERROR and writes no file.
        run(intent(uri, file).putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html"))))
            .await(B + "ERROR");
        assertFalse(file.exists());

        Files.write(file.toPath(), HALF);
        // An existing file with OVERWRITE false is kept as it is: DOWNLOADED comes without a new
        // request, so the count stays at the first request only.
        run(intent(uri, file).putExtra(X + "OVERWRITE", false)).await(B + "DOWNLOADED");
        assertArrayEquals(HALF, Files.readAllBytes(file.toPath()));
        assertEquals(1, server.requests.size());

        Intent intent = intent("", file);
        intent.removeExtra(X + "FROM_URI");
        assertEquals("Invalid download parameters.", run(intent).await(B + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelDuringDownloadRemovesPartialFile() throws Exception {
        // An open hold stalls the server after the first half, so part.mp3 exists while the
        // download is still running.
        server.hold = new CompletableFuture<>();
        File part = new File(dir, "part.mp3");
        String uri = server.url("/part.mp3");
        Broadcasts b = new Broadcasts(app, B + "DOWNLOADED", B + "CANCELLED");
        // Started as a real service, so the download runs on the service's worker thread while the
        // test thread polls.
        ServiceController<FileDownloader> c = Robolectric.buildService(FileDownloader.class, intent(uri, part)).create().startCommand(0, 1);
        // Polls for up to about ten seconds until the first half is on disk.
        for (int i = 0; i < 1000 && part.length() == 0; i++) Thread.sleep(10);
        assertTrue(part.exists());
        // CANCEL comes as a second start command while the worker is still blocked waiting for the
        // second half.
        c.withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(X + "FROM_URI", uri)).startCommand(0, 2);
        b.await(B + "CANCELLED");
        c.destroy();
        server.hold.complete(null);
        ((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper")).getThread().join(10000);
        assertEquals(0, b.count(B + "DOWNLOADED"));
        assertFalse(part.exists());
    }

    @Test
    public void downloadManagerRefusesErrorStatusAndStopsAtListenersCancel() throws Exception {
        File file = new File(dir, "f.mp3");
        String uri = server.url("/f.mp3");
        // A one-element array, so the anonymous listener can count its calls.
        int[] calls = {0};
        DownloadManager.DownloadListener cancel = new DownloadManager.DownloadListener() {
            public void setTotalBytes(long n) {}
            public int getChunkSize() { return 1; }
            // Returns true from the first call on. With a chunk size of 1, the download stops
            // after exactly one progress call and leaves no file.
            public boolean onProgress(long n) { return ++calls[0] > 0; }
        };
        server.code = 404;
        // A 404 status makes download throw IOException.
        assertThrows(IOException.class, () -> DownloadManager.download(uri, file, null, null, cancel));
        server.code = 200;
        DownloadManager.download(uri, file, null, null, cancel);
        assertFalse(file.exists());
        assertEquals(1, calls[0]);
    }
}

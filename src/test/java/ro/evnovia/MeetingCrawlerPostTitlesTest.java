/*
 * Checks the meeting crawler against a local HTTP server that serves the files under stubs/site
 * and publishes its address as the listUrl system property. Before each test the meetings.json
 * cache is deleted, or seeded with chosen content. The test then runs the crawler's main method
 * and reads back the JSON it wrote. The server and its base address are shared by all tests and
 * started once per class.
 */
package ro.evnovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ro.evnovia.MeetingCrawlerPostTitles.Meeting;

public class MeetingCrawlerPostTitlesTest {

    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * The relative path resolves against the working directory, the same place crawlAndRead reads
     * the crawler's output from.
     */
    private static final File CACHE = new File("meetings.json");
    private static HttpServer server;
    private static String base;

    // ---------- STAND-IN SITE ----------

    // Serves stubs/site as a plain file server would, "/" being index.html.
    @BeforeClass
    public static void serveStubSite() throws Exception {
        // Uses the basedir property when it is set, otherwise the current directory.
        Path site = Path.of(System.getProperty("basedir", "."), "stubs", "site");
        // Port 0 lets the system pick a free port, so the real port is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash, so "/sedinta-2.html" maps to "sedinta-2.html" and "/" maps
            // to the empty name that selects index.html.
            String name = exchange.getRequestURI().getPath().substring(1);
            Path file = site.resolve(name.isEmpty() ? "index.html" : name);
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Ends with a slash so expected URLs can be built as base plus a page name, e.g. base +
        // "docs/pug-locuinte.pdf".
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Must be set before any test calls main.
        System.setProperty("listUrl", base);
    }

    @AfterClass
    public static void stopStubSite() {
        server.stop(0);
    }

    @Before
    public void removeCache() {
        // Deleting a file that does not exist simply returns false, so the first test also starts
        // without a cache.
        CACHE.delete();
    }

    private static List<Meeting> crawlAndRead() throws Exception {
        MeetingCrawlerPostTitles.main(new String[0]);
        return mapper.readValue(CACHE, new TypeReference<List<Meeting>>() {});
    }

    // ---------- TESTS ----------

    @Test
    public void freshCrawlStoresMeetingsInPageOrderWithTheirProjects() throws Exception {
        List<Meeting> meetings = crawlAndRead();

        assertEquals(2, meetings.size());
        Meeting first = meetings.get(0);
        assertEquals("Sedinta din 10.12.2026", first.title);
        assertEquals(base + "sedinta-2.html", first.url);
        assertEquals(2, first.projects.size());
        assertEquals("PUG modificare zona locuinte", first.projects.get(0).title);
        assertEquals(base + "docs/pug-locuinte.pdf", first.projects.get(0).url);
        assertEquals("Strada Horea nr. 5 Cluj-Napoca", first.projects.get(0).street);
        assertEquals(base + "docs/puz-birouri.pdf", first.projects.get(1).url);
        assertEquals("Calea Dorobantilor nr. 12", first.projects.get(1).street);
        assertEquals("Sedinta din 12.11.2026", meetings.get(1).title);
        assertEquals(2, meetings.get(1).projects.size());
    }

    @Test
    public void storedMeetingIsKeptUnvisitedAndOneOffThePageIsDropped() throws Exception {
        // Seeds one meeting that is still on the page and one that is not.
        Files.writeString(CACHE.toPath(), "[{\"title\":\"Sedinta din 12.11.2026\",\"url\":\"stored-url\"},"
                + "{\"title\":\"Sedinta retrasa\",\"url\":\"gone-url\"}]");

        List<Meeting> meetings = crawlAndRead();

        assertEquals(2, meetings.size());
        assertEquals("Sedinta din 10.12.2026", meetings.get(0).title);
        assertEquals(2, meetings.get(0).projects.size());
        assertEquals("Sedinta din 12.11.2026", meetings.get(1).title);
        // The stored URL survives and no projects are added, showing the known meeting was not
        // fetched again.
        assertEquals("stored-url", meetings.get(1).url);
        assertTrue(meetings.get(1).projects.isEmpty());
    }

    @Test
    public void unreadableCacheIsReplacedByCrawledMeetings() throws Exception {
        // Content that cannot be parsed as JSON.
        Files.writeString(CACHE.toPath(), "not json");

        List<Meeting> meetings = crawlAndRead();

        assertEquals(2, meetings.size());
        assertEquals("Sedinta din 10.12.2026", meetings.get(0).title);
        assertEquals("Sedinta din 12.11.2026", meetings.get(1).title);
    }
}

/*
 * Keeps a JSON cache of planning-commission meetings scraped from a listing page, and visits only
 * meetings whose titles are not already cached. Each new meeting's detail page yields its
 * projects: a title link plus the block's paragraph text stored as the street. The cache file is
 * rewritten after every new meeting, so work done before a failed fetch is kept. A final pass puts
 * the stored meetings in the page's order and writes the file once more.
 */
package ro.evnovia;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MeetingCrawlerPostTitles {

    private static final String LIST_URL =
            "https://primariaclujnapoca.ro/strategii-urbane/" +
                    "comisia-tehnica-de-amenajare-a-teritoriului-si-urbanism/" +
                    "sedinte-comisie/";

    private static final String CACHE_FILE = "meetings.json";

    private static final ObjectMapper mapper = new ObjectMapper();


    public static void main(String[] args) throws Exception {
        crawl();
    }

    // ---------- MAIN CRAWLER ----------

    public static void crawl() throws IOException {
        List<Meeting> existingMeetings = loadExistingMeetings();
        Set<String> existingTitles = existingMeetings.stream()
                .map(m -> m.title)
                .collect(Collectors.toSet());

        // The listUrl system property, when set, replaces the default listing URL.
        Document doc = Jsoup.connect(System.getProperty("listUrl", LIST_URL)).get();

        Elements posts = doc.select("h2.fusion-post-title a");
        System.out.printf("Found %d meetings on the page.\n", posts.size());

        for (var a : posts) {
            // Matching is on exact link text, so a renamed post is fetched again as a new meeting.
            if (existingTitles.contains(a.text())) {
                System.out.println("Skipping existing meeting: " + a.text());
                continue;
            }
            Meeting meeting = new Meeting();
            meeting.title = a.text();
            meeting.url = a.absUrl("href");

            System.out.println("Visiting: " + meeting.title);

            Document detail = Jsoup.connect(meeting.url).get();

            // Extract project/street links
            Elements projectBlocks = detail.select("div.fusion-post-content.post-content");

            for (var block : projectBlocks) {
                System.out.printf("Found %d project links for meeting %s\n", projectBlocks.size(), meeting.title);
                // Blocks without a title link are skipped, so a meeting can end up with an empty
                // project list.
                Element projectLink = block.selectFirst("h2.entry-title.fusion-post-title a");
                if (projectLink == null) {
                    continue;
                }
                Project p = new Project();
                p.title = projectLink.text();
                p.url = projectLink.absUrl("href");
                // Jsoup joins the text of all paragraphs in the block with spaces, so several
                // paragraphs end up in one string.
                p.street = block.select("p").text();
                meeting.projects.add(p);
            }

            existingMeetings.add(meeting);

            System.out.printf("Writing meetings after %s was added\n", meeting.title);

            // Writing inside the loop saves progress if a later detail page fails with an
            // IOException.
            mapper.writerWithDefaultPrettyPrinter()
                .writeValue(new File(CACHE_FILE), existingMeetings);
        }

        // Cached meetings whose titles are no longer on the page are dropped here, and the final
        // write makes that permanent.
        sortMeetingsByPost(posts, existingMeetings);

        mapper.writerWithDefaultPrettyPrinter()
            .writeValue(new File(CACHE_FILE), existingMeetings);

        System.out.println("Crawling completed. Total meetings stored: " + existingMeetings.size());
    }

    // ---------- DATA CLASSES ----------

    public static class Project {
        public String title;
        public String url;
        public String street;
    }

    public static class Meeting {
        public String title;
        public String url;
        /**
         * The list is created up front so the crawler can add projects to a new Meeting straight
         * away.
         */
        public List<Project> projects = new ArrayList<>();
    }

    // Reorders meetings to follow the order of posts on the page; meetings not on the page are dropped
    private static void sortMeetingsByPost(Elements posts, List<Meeting> meetings) {
        // For example, with page order [B, A] and cache [A, B, C], the result is [B, A]. If two
        // cached meetings share a title, only the first is kept.
        List<Meeting> sortedMeetings = new ArrayList<>();
        for (var post : posts) {
            String title = post.text();
            for (Meeting meeting : meetings) {
                if (meeting.title.equals(title)) {
                    sortedMeetings.add(meeting);
                    break;
                }
            }
        }
        // The caller's list is refilled in place, so no new list has to be returned.
        meetings.clear();
        meetings.addAll(sortedMeetings);
    }

    private static List<Meeting> loadExistingMeetings() {
        File cacheFile = new File(CACHE_FILE);
        if (!cacheFile.exists()) {
            System.out.println("No existing meetings file found. Starting fresh.");
            return new ArrayList<>();
        }

        try {
            // The empty anonymous TypeReference takes List<Meeting> from the assignment, so
            // Jackson builds Meeting objects and not maps.
            List<Meeting> meetings = mapper.readValue(cacheFile, new TypeReference<>() {});
            System.out.println("Loaded " + meetings.size() + " existing meetings from cache.");
            return meetings;
        } catch (IOException e) {
            System.err.println("Error reading existing meetings file: " + e.getMessage());
            System.out.println("Starting with empty meetings list.");
            // A file that cannot be read is treated as empty and is overwritten by the next write.
            return new ArrayList<>();
        }
    }
}

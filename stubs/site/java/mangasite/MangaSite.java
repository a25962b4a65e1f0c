/*
 * Stand-in for the manga site the app reads (bato.to and its image hosts), which cannot be reached
 * from here. It keeps a small in-memory catalogue of series with chapters in two languages and
 * renders every page the app parses from it (see shared/DESIGN.md, "The site contract"): latest
 * releases paged with ?p=N, the rated and recent boxes, series pages, series popups, search with
 * name and genre filters paged with &p=N, the reader pages and generated PNG covers and pages.
 * It listens on 127.0.0.1 on a free port, and installs once per JVM a URL stream handler factory
 * that sends http and https requests for its hosts there; every other URL goes on as usual.
 */
package mangasite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class MangaSite {

    public static final String HOST = "bato.to";
    public static final String IMAGE_HOST = "img.bato.to";
    static final int PAGE_SIZE = 2;

    /** A chapter of a series. */
    public static final class Chapter {
        public final Series series;
        public final String id;
        public final String volume;
        public final String number;
        public final String title;
        public final String language;
        public final String group;
        public final Date date;
        public final int pages;
        /** Set to leave the page image out of the chapter's reader pages. */
        public boolean imageless;
        /** Set to a page number to make the next request for that page's image time out. */
        public int timeoutPage;

        Chapter(Series series, String id, String volume, String number, String title, String language, String group, Date date, int pages) {
            this.series = series;
            this.id = id;
            this.volume = volume;
            this.number = number;
            this.title = title;
            this.language = language;
            this.group = group;
            this.date = date;
            this.pages = pages;
        }

        public String url() {
            return "https://" + HOST + "/reader#" + id;
        }

        String label() {
            return (volume != null ? "Vol." + volume + " " : "") + "Ch." + number + (title != null ? ": " + title : "");
        }
    }

    /** A series of the catalogue; its chapters are kept newest first. */
    public static final class Series {
        public final String id;
        public final String slug;
        public final String title;
        public final String author;
        public final String artist;
        public final List<String> altNames;
        public final List<String> genres;
        public final boolean ongoing;
        public final boolean mature;
        public final String rating;
        public final int views;
        public final int follows;
        public final int added;
        public final String description;
        public final List<Chapter> chapters = new ArrayList<>();

        Series(String id, String slug, String title, String author, String artist, List<String> altNames, List<String> genres,
               boolean ongoing, boolean mature, String rating, int views, int follows, int added, String description) {
            this.id = id;
            this.slug = slug;
            this.title = title;
            this.author = author;
            this.artist = artist;
            this.altNames = altNames;
            this.genres = genres;
            this.ongoing = ongoing;
            this.mature = mature;
            this.rating = rating;
            this.views = views;
            this.follows = follows;
            this.added = added;
            this.description = description;
        }

        public String url() {
            return "https://" + HOST + "/comic/_/comics/" + slug + "-r" + id;
        }

        public String coverUrl() {
            return "https://" + IMAGE_HOST + "/cover/" + id + ".png";
        }

        Date latest() {
            return chapters.isEmpty() ? new Date(0) : chapters.get(0).date;
        }
    }

    private static MangaSite instance;
    private static final URL HTTP_BASE;
    private static final URL HTTPS_BASE;

    static {
        try {
            // URLs made before the factory is installed keep the platform's handlers, and URLs
            // built against them inherit those handlers.
            HTTP_BASE = new URL("http://127.0.0.1/");
            HTTPS_BASE = new URL("https://127.0.0.1/");
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final HttpServer server;
    private final List<Series> series = new ArrayList<>();
    private final Map<String, Chapter> chapters = new HashMap<>();
    private volatile boolean reachable = true;
    private final List<String> requests = new ArrayList<>();
    private int chapterSequence;

    private MangaSite() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        reset();
    }

    /** The running site, started and hooked into URL handling on first use. */
    public static synchronized MangaSite get() {
        if (instance == null) {
            try {
                instance = new MangaSite();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            installHandlers();
        }
        return instance;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private static void installHandlers() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> {
                if (!"http".equals(protocol) && !"https".equals(protocol)) {
                    return null;
                }
                final URL base = "http".equals(protocol) ? HTTP_BASE : HTTPS_BASE;
                return new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        return openConnection(u, null);
                    }

                    @Override
                    protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
                        String host = u.getHost();
                        if (!HOST.equals(host) && !host.endsWith("." + HOST)) {
                            URL plain = new URL(base, u.toExternalForm());
                            return proxy == null ? plain.openConnection() : plain.openConnection(proxy);
                        }
                        MangaSite site = get();
                        if (!site.reachable) {
                            throw new UnknownHostException(host);
                        }
                        if (site.timesOut(u.getPath())) {
                            throw new SocketTimeoutException("Read timed out");
                        }
                        return new URL(HTTP_BASE, "http://127.0.0.1:" + site.port() + "/" + host + u.getFile()).openConnection(Proxy.NO_PROXY);
                    }
                };
            });
        } catch (Error alreadySet) {
            // Another class loader of this JVM installed the factory already; it serves the same site.
        }
    }

    /** Makes the site answer, or fail as an unknown host. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /** True once for the image of a chapter's timeoutPage. */
    private synchronized boolean timesOut(String path) {
        String[] parts = path.split("/");
        Chapter c = parts.length == 4 && parts[1].equals("page") ? chapters.get(parts[2]) : null;
        if (c == null || !parts[3].equals(c.timeoutPage + ".png")) {
            return false;
        }
        c.timeoutPage = 0;
        return true;
    }

    /** The paths (host first) asked for since the last reset. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public List<Series> series() {
        return series;
    }

    public Series series(String id) {
        for (Series s : series) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    /** Back to the catalogue the site starts with. */
    public synchronized void reset() {
        reachable = true;
        requests.clear();
        series.clear();
        chapters.clear();
        chapterSequence = 1000;
        Series moon = add(new Series("101", "moonlit-garden", "Moonlit Garden", "Aoi Sato", "Ren Ito", list("Tsuki no Niwa", "Le Jardin Lunaire"),
                list("Drama", "Fantasy", "Romance"), true, false, "4.50", 12000, 800, 1, "A gardener tends flowers that bloom at night.\nThe moon keeps her secrets."));
        Series iron = add(new Series("202", "iron-fist-academy", "Iron Fist Academy", "Ken Mori", "Ken Mori", list("Tekken Gakuen"),
                list("Action", "Comedy", "Sports"), true, false, "4.10", 30000, 2100, 3, "Students fight their way to the top."));
        Series star = add(new Series("303", "star-courier", "Star Courier", "Mia Hayes", "Leo Park", list("Courier of the Stars"),
                list("Adventure", "Sci-fi"), false, false, "3.80", 8000, 500, 4, "Deliveries across the galaxy, on time."));
        Series night = add(new Series("404", "night-hunter", "Night Hunter", "Jun Kim", "Jun Kim", list("Yagari"),
                list("Action", "Horror", "Mystery"), true, true, "4.80", 45000, 3900, 2, "A hunter of the things that walk at night."));
        int day = 1;
        for (Series s : Arrays.asList(star, iron, moon, night)) {
            for (int number = 1; number <= 3; number++) {
                addChapter(s, "1", String.valueOf(number), "Part " + number, "English", "Alpha Scans", date(day++), 3);
                addChapter(s, "1", String.valueOf(number), "Partie " + number, "French", "Scan FR", date(day++), 3);
            }
        }
    }

    private static List<String> list(String... values) {
        return Arrays.asList(values);
    }

    private static Date date(int day) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.ENGLISH);
        calendar.clear();
        calendar.set(2016, Calendar.MARCH, day, 15, 12);
        return calendar.getTime();
    }

    private Series add(Series s) {
        series.add(s);
        return s;
    }

    /** Adds a chapter as the series' newest, released after every other chapter of the site. */
    public synchronized Chapter addChapter(Series s, String volume, String number, String title, String language, String group, Date date, int pages) {
        Chapter chapter = new Chapter(s, String.valueOf(++chapterSequence), volume, number, title, language, group, date, pages);
        s.chapters.add(0, chapter);
        chapters.put(chapter.id, chapter);
        return chapter;
    }

    public Chapter addChapter(Series s, String number, String language) {
        Date newest = new Date(0);
        for (Chapter c : chapters.values()) {
            newest = c.date.after(newest) ? c.date : newest;
        }
        return addChapter(s, "1", number, "Part " + number, language, "Alpha Scans", new Date(newest.getTime() + 3600000L), 3);
    }

    public Chapter chapter(String id) {
        return chapters.get(id);
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        int slash = path.indexOf('/', 1);
        String host = slash > 0 ? path.substring(1, slash) : path.substring(1);
        String rest = slash > 0 ? path.substring(slash) : "/";
        synchronized (this) {
            requests.add(host + rest + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : ""));
        }
        byte[] body;
        String type = "text/html; charset=utf-8";
        synchronized (this) {
            body = null;
            if (host.equals(HOST)) {
                String html = page(rest, query);
                body = html == null ? null : html.getBytes(StandardCharsets.UTF_8);
            } else if (host.endsWith("." + HOST)) {
                body = image(rest);
                type = "image/png";
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private String page(String path, Map<String, String> query) {
        if (path.equals("/")) {
            return home(query.containsKey("p") ? Integer.parseInt(query.get("p")) : 1);
        } else if (path.startsWith("/comic/_/comics/")) {
            Series s = series(path.substring(path.lastIndexOf("-r") + 2));
            return s == null ? null : seriesPage(s);
        } else if (path.equals("/comic_pop")) {
            Series s = series(query.get("id"));
            return s == null ? null : popup(s);
        } else if (path.equals("/search")) {
            return search(query);
        } else if (path.equals("/reader")) {
            return "<html><body><div id=\"reader\"></div></body></html>";
        } else if (path.equals("/areader")) {
            Chapter c = chapters.get(query.get("id"));
            int p = query.containsKey("p") ? Integer.parseInt(query.get("p")) : 1;
            return c == null || p < 1 || p > c.pages ? null : readerPage(c, p);
        }
        return null;
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String date(Date date) {
        return new SimpleDateFormat("dd MMMM yyyy - hh:mm a", Locale.ENGLISH).format(date);
    }

    private String home(int page) {
        List<Series> byLatest = new ArrayList<>(series);
        byLatest.sort(Comparator.comparing(Series::latest).reversed());
        StringBuilder html = new StringBuilder("<html><body><table class=\"chapters_list\"><tr><th></th><th>Title</th><th>Language</th><th>Group</th><th>Date</th></tr>\n");
        for (Series s : byLatest.subList(Math.min(byLatest.size(), (page - 1) * PAGE_SIZE), Math.min(byLatest.size(), page * PAGE_SIZE))) {
            html.append("<tr><td><img src=\"https://").append(HOST).append("/thumb.php?w=60&src=").append(s.coverUrl()).append("\"/></td>")
                    .append("<td><a href=\"https://").append(HOST).append("/rss/").append(s.id).append("\">RSS</a> <a href=\"")
                    .append(s.url()).append("\">").append(esc(s.title)).append("</a></td></tr>\n");
            for (Chapter c : s.chapters) {
                html.append("<tr><td></td><td><a href=\"").append(c.url()).append("\">").append(esc(c.label())).append("</a></td><td><div title=\"")
                        .append(c.language).append("\"></div></td><td>").append(esc(c.group)).append("</td><td>").append(date(c.date)).append("</td></tr>\n");
            }
        }
        html.append("</table>\n");
        if (page == 1) {
            List<Series> rated = new ArrayList<>(series);
            rated.sort(Comparator.comparing((Series s) -> s.rating).reversed());
            List<Series> recent = new ArrayList<>(series);
            recent.sort(Comparator.comparing((Series s) -> s.added).reversed());
            html.append("<div class=\"general_box\"><ul class=\"hfeed\"><li><div>News</div><div><a href=\"https://").append(HOST)
                    .append("/news\">Welcome</a></div></li></ul></div>\n");
            html.append(box(rated)).append(box(recent));
        }
        return html.append("</body></html>").toString();
    }

    private static String box(List<Series> list) {
        StringBuilder html = new StringBuilder("<div class=\"general_box\"><ul class=\"hfeed\">");
        int rank = 1;
        for (Series s : list) {
            html.append("<li><div>").append(rank++).append("</div><div><a href=\"").append(s.url()).append("\">").append(esc(s.title))
                    .append("</a> <a href=\"").append(s.url()).append("#comments\">comments</a></div></li>");
        }
        return html.append("</ul></div>\n").toString();
    }

    private static String seriesPage(Series s) {
        StringBuilder html = new StringBuilder("<html><body><h1 class=\"ipsType_pagetitle\">").append(esc(s.title)).append("</h1>\n")
                .append("<div class=\"ipsBox\"><div><div><img src=\"").append(s.coverUrl()).append("\"/></div></div></div>\n")
                .append("<div class=\"rating\">(").append(s.rating).append(" votes)</div>\n<table class=\"ipb_table\">")
                .append("<tr><td>Alt Names:</td><td>").append(spans(s.altNames)).append("</td></tr>")
                .append("<tr><td>Author:</td><td>").append(esc(s.author)).append("</td></tr>")
                .append("<tr><td>Artist:</td><td>").append(esc(s.artist)).append("</td></tr>")
                .append("<tr><td>Genres:</td><td>").append(spans(s.genres)).append("</td></tr>")
                .append("<tr><td>Status:</td><td>").append(s.ongoing ? "Ongoing" : "Complete").append("</td></tr>")
                .append("<tr><td>Description:</td><td>").append(esc(s.description).replace("\n", "<br/>")).append("</td></tr></table>\n")
                .append("<table class=\"chapters_list\"><tr class=\"header\"><th>Chapter</th><th></th><th>Group</th><th></th><th>Date</th></tr>\n");
        for (Chapter c : s.chapters) {
            html.append("<tr class=\"row lang_").append(c.language).append(" chapter_row\"><td><a href=\"").append(c.url()).append("\">")
                    .append(esc(c.label())).append("</a></td><td><div title=\"").append(c.language).append("\"></div></td><td>")
                    .append(esc(c.group)).append("</td><td></td><td>").append(date(c.date)).append("</td></tr>\n");
        }
        return html.append("</table></body></html>").toString();
    }

    private static String spans(List<String> values) {
        StringBuilder html = new StringBuilder();
        for (String value : values) {
            html.append("<span>").append(esc(value)).append("</span> ");
        }
        return html.toString();
    }

    private static String popup(Series s) {
        return "<html><body><div><img src=\"" + s.coverUrl() + "\"/></div><table class=\"ipb_table\">"
                + "<tr><td>Alt Names:</td><td>" + spans(s.altNames) + "</td></tr>"
                + "<tr><td>Author/Artist:</td><td><a href=\"#\">" + esc(s.author) + "</a> <a href=\"#\">" + esc(s.artist) + "</a></td></tr>"
                + "<tr><td>Genres:</td><td>" + spans(s.genres) + "</td></tr>"
                + "<tr><td>Type:</td><td>Manga</td></tr>"
                + "<tr><td>Status:</td><td>" + (s.ongoing ? "Ongoing" : "Complete") + "</td></tr>"
                + "<tr><td>Description:</td><td>" + esc(s.description) + "</td></tr></table></body></html>";
    }

    private String search(Map<String, String> query) {
        String name = query.getOrDefault("name", "").toLowerCase(Locale.ENGLISH);
        List<String> include = genres(query.get("genres"));
        List<String> exclude = genres(query.get("genres_exclude"));
        List<Series> found = new ArrayList<>();
        for (Series s : series) {
            boolean excluded = false;
            for (String genre : exclude) {
                excluded |= s.genres.contains(genre);
            }
            if (s.title.toLowerCase(Locale.ENGLISH).contains(name) && s.genres.containsAll(include) && !excluded) {
                found.add(s);
            }
        }
        found.sort(Comparator.comparing((Series s) -> s.title));
        int page = query.containsKey("p") ? Integer.parseInt(query.get("p")) : 1;
        StringBuilder html = new StringBuilder("<html><body><table class=\"chapters_list\"><tr><th>Title</th><th>Author</th><th>Rating</th><th>Views</th><th>Follows</th><th>Updated</th></tr>\n");
        for (Series s : found.subList(Math.min(found.size(), (page - 1) * PAGE_SIZE), Math.min(found.size(), page * PAGE_SIZE))) {
            html.append("<tr><td><a href=\"#\" class=\"toggle\">+</a> <a href=\"").append(s.url()).append("\">").append(esc(s.title)).append("</a>")
                    .append(s.ongoing ? "<img src=\"https://" + HOST + "/images/book_open.png\"/>" : "")
                    .append(s.mature ? "<img src=\"https://" + HOST + "/images/18.png\" alt=\"Mature\"/>" : "")
                    .append("</td><td>").append(esc(s.author)).append("</td><td><div title=\"").append(s.rating).append("/5\"></div></td><td>")
                    .append(s.views).append("</td><td>").append(s.follows).append("</td><td>").append(date(s.latest())).append("</td></tr>\n");
        }
        html.append("</table>");
        if (page * PAGE_SIZE < found.size()) {
            html.append("<form><input type=\"submit\" class=\"input_submit\" value=\"More\"/></form>");
        }
        return html.append("</body></html>").toString();
    }

    private static List<String> genres(String value) {
        return value == null || value.isEmpty() ? new ArrayList<String>() : Arrays.asList(value.split(";"));
    }

    /** The chapter after c: the next one of the same language, in reading order. */
    private static Chapter next(Chapter c) {
        Chapter next = null;
        for (Chapter other : c.series.chapters) {
            if (other.language.equals(c.language) && Integer.parseInt(other.number) > Integer.parseInt(c.number)
                    && (next == null || Integer.parseInt(other.number) < Integer.parseInt(next.number))) {
                next = other;
            }
        }
        return next;
    }

    private static String readerPage(Chapter c, int page) {
        StringBuilder html = new StringBuilder("<html><body><div class=\"nav\"><select id=\"page_select\">");
        for (int p = 1; p <= c.pages; p++) {
            html.append("<option value=\"").append(c.url()).append('_').append(p).append("\"").append(p == page ? " selected" : "")
                    .append(">page ").append(p).append("</option>");
        }
        html.append("</select></div>\n");
        Chapter next = next(c);
        if (next != null) {
            html.append("<a href=\"").append(next.url()).append("\"><img title=\"Next Chapter\" src=\"https://").append(HOST).append("/images/next.png\"/></a>\n");
        }
        if (!c.imageless) {
            html.append("<div><img id=\"comic_page\" src=\"https://").append(IMAGE_HOST).append("/page/").append(c.id).append('/')
                    .append(page).append(".png\"/></div>");
        }
        return html.append("</body></html>").toString();
    }

    // ---- images ----------------------------------------------------------------------------

    private byte[] image(String path) {
        String[] parts = path.split("/");
        if (parts.length == 3 && parts[1].equals("cover") && series(parts[2].replace(".png", "")) != null) {
            int seed = Integer.parseInt(parts[2].replace(".png", ""));
            return png(300, 420, 0xFF000000 | (seed * 0x3A5F17) & 0xFFFFFF, 0);
        } else if (parts.length == 4 && parts[1].equals("page") && chapters.containsKey(parts[2])) {
            int page = Integer.parseInt(parts[3].replace(".png", ""));
            return png(600, 900, 0xFFF5F5F5, page);
        }
        return null;
    }

    /** A PNG of one colour, with as many dark bars at its top as the page number. */
    static byte[] png(int width, int height, int color, int bars) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                raw.write(0);
                boolean bar = y / 40 < bars && y % 40 < 20;
                for (int x = 0; x < width; x++) {
                    int pixel = bar && x > width / 4 && x < width * 3 / 4 ? 0xFF202020 : color;
                    raw.write(pixel >> 16 & 0xFF);
                    raw.write(pixel >> 8 & 0xFF);
                    raw.write(pixel & 0xFF);
                }
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(data)) {
                deflater.write(raw.toByteArray());
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(png, "IHDR", new byte[]{(byte) (width >> 24), (byte) (width >> 16), (byte) (width >> 8), (byte) width,
                    (byte) (height >> 24), (byte) (height >> 16), (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0});
            chunk(png, "IDAT", data.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        long value = crc.getValue();
        out.write(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }
}

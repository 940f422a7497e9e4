/*
 * Stand-in for markup.parser.HtmlParser, an outside HTML text-cutting library that no registry serves: the
 * members common.web.PageFetcher calls. The page is narrowed to the part after a start marker and before an
 * end marker; the text of the wanted element there (a CSS selector, jsoup's) is cut out, after skipping as many
 * matches as asked. The HTML itself is parsed by jsoup.
 */
package markup.parser;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class HtmlParser {

    private String region;
    private int skip;

    public HtmlParser(String html) {
        this.region = html == null ? "" : html;
    }

    /** Keeps what follows the first occurrence of the marker. */
    public HtmlParser startAfter(String marker) throws ParseException2 {
        int at = region.indexOf(marker);
        if (at < 0)
            throw new ParseException2("start marker not found: " + marker);
        region = region.substring(at + marker.length());
        return this;
    }

    /** Keeps what precedes the first occurrence of the marker. */
    public HtmlParser endBefore(String marker) throws ParseException2 {
        int at = region.indexOf(marker);
        if (at < 0)
            throw new ParseException2("end marker not found: " + marker);
        region = region.substring(0, at);
        return this;
    }

    /** Skips the first n elements that extractText would match. */
    public HtmlParser skip(int n) {
        this.skip = n;
        return this;
    }

    /** The text of the element the selector matches after the skipped ones. */
    public String extractText(String selector) throws ParseException2 {
        Elements found = Jsoup.parseBodyFragment(region).body().select(selector);
        if (found.size() <= skip)
            throw new ParseException2("no element " + (skip + 1) + " for " + selector);
        return found.get(skip).text();
    }
}

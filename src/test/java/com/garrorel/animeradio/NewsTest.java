/*
 * Drives the news path under Robolectric from the feeds tab of RadioActivity to a single news
 * item. A tap on a feed starts ShowRSSActivity with the feed's title, url and encoding extras.
 * That activity fetches and lists the RSS items, and a tap on an item opens ShowNewsActivity. A
 * JDK HttpServer on a loopback port serves the fixed RSS document, so the fetch is real network
 * I/O and the test polls with host.waitFor until the list fills. A second test points a feed at a
 * closed port to reach the error path, and a third checks the parsed feed list and app setup
 * values.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.FeedItem;
import com.garrorel.animeradio.data.FeedList;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.*;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Three items, each driving a different branch below: one with a title, a link, an escaped
     * HTML description and a pubDate; one with only a description; and one with only a title.
     */
    static final String RSS = "<rss version=\"2.0\"><channel><title>T</title><item>"
            + "<title>First</title><link>http://www.example.com/a</link><description>&lt;b&gt;Bold&lt;/b&gt; text</description>"
            + "<pubDate>Mon, 02 Jan 2023 10:00:00 GMT</pubDate></item>"
            + "<item><description>No title</description></item><item><title>Plain</title></item></channel></rss>";

    /**
     * Reads a TextView's text by id under any view, such as an adapter row. The cast throws
     * ClassCastException if the id belongs to some other widget type.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Searches from the window's decor view, so activity layouts are read the same way as rows.
     */
    static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    @Test
    public void feedTapListsEntriesAndEntryShowsNews() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back later with
        // getAddress().getPort(). Every request path gets the same 200 response with the RSS
        // bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> { byte[] b = RSS.getBytes(); x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b); x.close(); });
        server.start();
        try {
            Host host = new Host();
            RadioActivity a = host.start().get();
            // Tab button 3 pairs with views[3], the page that holds the lvChannels list of feeds.
            a.tabButtons[3].performClick();
            ListView feeds = a.views[3].findViewById(R.id.lvChannels);
            // Row 1 is rendered straight through the adapter to check its title and that an image
            // drawable was set. Position 0 is the row tapped next.
            View row = feeds.getAdapter().getView(1, null, feeds);
            assertEquals("Example News JP", text(row, R.id.tvListFeedTitle));
            assertNotNull(((ImageView) row.findViewById(R.id.ivListImage)).getDrawable());
            feeds.performItemClick(null, 0, 0);
            Intent feed = shadowOf(a).getNextStartedActivity();
            assertEquals(ShowRSSActivity.class.getName(), feed.getComponent().getClassName());
            assertEquals("Example News", feed.getStringExtra("title"));
            assertEquals("http://news.example.com/rss.xml", feed.getStringExtra("url"));
            assertEquals("UTF-8", feed.getStringExtra("encoding"));

            // The intent the feed list started is reused with only its url replaced, so the title
            // and encoding extras stay as the list set them.
            ShowRSSActivity list = Robolectric.buildActivity(ShowRSSActivity.class,
                    feed.putExtra("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/rss")).setup().get();
            // Loading is asynchronous; a count of 3 means every item was parsed, including those
            // lacking a title or a description.
            assertTrue(host.waitFor(() -> list.lvNews.getCount() == 3, 10000));
            row = list.newsAdapter.getView(0, null, list.lvNews);
            assertEquals("First", text(row, R.id.tvListItemTitle));
            // The pubDate becomes epoch milliseconds shown with Date.toLocaleString, so the
            // expected text follows the JVM's default locale and time zone.
            assertEquals(new Date(1672653600000L).toLocaleString(), text(row, R.id.tvListItemSubTitle));
            list.lvNews.performItemClick(null, 0, 0);

            ShowNewsActivity news = Robolectric.buildActivity(ShowNewsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
            assertEquals("First", text(news, R.id.tvNewsTitle));
            // The description's escaped markup is rendered as HTML, so the tags vanish and only
            // the plain words remain.
            assertEquals("Bold text", text(news, R.id.tvNewsText));
            TextView link = news.findViewById(R.id.tvNewsLink);
            // The link view holds URL spans; clicking the first starts a VIEW intent whose data is
            // the item's link.
            link.getUrls()[0].onClick(link);
            assertEquals("http://www.example.com/a", shadowOf(news).getNextStartedActivity().getDataString());
            while (shadowOf(list).getNextStartedActivity() != null) ; // the start's permission requests
            list.lvNews.performItemClick(null, 1, 0); // an entry with no title is not opened
            assertNull(shadowOf(list).getNextStartedActivity());
            list.lvNews.performItemClick(null, 2, 0);
            news = Robolectric.buildActivity(ShowNewsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
            // Joining both texts with a bar checks in one assertion that an item with no
            // description shows empty body text.
            assertEquals("Plain|", text(news, R.id.tvNewsTitle) + "|" + text(news, R.id.tvNewsText));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void feedThatFailsShowsToastAndCloses() throws Exception {
        Host host = new Host();
        // Binding a socket and then closing it leaves a loopback port with nothing listening, so
        // the fetch is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        Intent intent = new Intent().putExtra("title", "T").putExtra("url", "http://127.0.0.1:" + closed.getLocalPort() + "/rss");
        ShowRSSActivity list = Robolectric.buildActivity(ShowRSSActivity.class, intent).setup().get();
        // The activity finishes itself after the failed fetch; waiting on isFinishing avoids a
        // fixed sleep.
        assertTrue(host.waitFor(list::isFinishing, 10000));
        assertEquals(list.getString(R.string.get_feed_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedsAndAppSetupParse() {
        // Index 1 is the second of exactly two feeds; its id, RSS url and flag come from the app's
        // bundled feed data.
        FeedItem jp = FeedList.getInstance().feedList.get(1);
        assertEquals(2, FeedList.getInstance().feedList.size());
        assertEquals(1, jp.id);
        assertEquals("http://news.example.com/jp/rss.xml", jp.rssUrl);
        assertEquals("jp", jp.flag);
        AppSetup setup = AppSetup.get();
        assertEquals("none", setup.billingPublicKey);
        // Only the suffix is checked because the root of the recording directory depends on the
        // host.
        assertTrue(AppSetup.RECORDING_DIR.endsWith("/AnimeRadio/"));
        assertTrue(setup.enableAds && setup.enableIap);
    }
}

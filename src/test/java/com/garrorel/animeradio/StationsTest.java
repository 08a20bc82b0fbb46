/*
 * Drives RadioActivity through its options menu, long-press menus, list stars and VIEW intents,
 * and checks the station list kept by the RadioList singleton. The cases cover adding, editing and
 * deleting own stations, favourites and their headers, the bitrate filter, importing m3u files and
 * pls playlists over HTTP, and PlaylistParser and RadioList called directly. After each UI action
 * host.idle() runs the posted work, so results can be asserted straight away. Building a second
 * Host in the same case checks what is kept: the list read afterwards must still show the earlier
 * changes. The dialog helpers act on the most recent alert dialog.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.playlist.PlaylistParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    /**
     * Set by start; menu, longPress, item and add idle this Host, so start must have run before
     * they are used.
     */
    private Host host;

    /**
     * A null intent uses Host's plain start; any other intent is delivered to the activity at
     * launch.
     */
    private RadioActivity start(Intent intent) {
        host = new Host();
        return intent == null ? host.start().get() : host.start(intent).get();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * RoboMenuItem carries only the id, which is all onOptionsItemSelected is given to pick the
     * action.
     */
    private void menu(RadioActivity a, int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        host.idle();
    }

    /**
     * The position comes from radioList's current list, so it follows the shown sort and filter;
     * it also serves as the item id, and an unknown title gives -1.
     */
    private void longPress(RadioActivity a, String title) {
        int pos = a.radioList.getChannels().indexOf(station(title));
        ListView list = a.lvChannels.getWrappedList();
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
        host.idle();
    }

    /**
     * The shown items must equal the whole string array, in order, before entry index is clicked;
     * the cases use this to check which menu a station in a given state gets.
     */
    private void item(int array, int index) {
        assertEquals(Arrays.asList(RuntimeEnvironment.getApplication().getResources().getStringArray(array)),
                Arrays.asList(shadowOf(dialog()).getItems()));
        shadowOf(dialog()).clickOnItem(index);
        host.idle();
    }

    private static String field(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /** Fills the add-station dialog on top and presses its add button. */
    private void add(String name, String url, boolean mp3) {
        ((EditText) dialog().findViewById(R.id.etDisplayName)).setText(name);
        ((EditText) dialog().findViewById(R.id.etStreamUrl)).setText(url);
        ((RadioButton) dialog().findViewById(mp3 ? R.id.rgMp3 : R.id.rgAac)).setChecked(true);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    /**
     * Searches the singleton's current list, which the filter can shorten, so a station that is
     * filtered out or deleted gives null.
     */
    private static RadioChannel station(String title) {
        for (RadioChannel c : RadioList.getInstance().getChannels())
            if (c.title.equals(title)) return c;
        return null;
    }

    private static String titles(List<RadioChannel> channels) {
        StringBuilder b = new StringBuilder();
        for (RadioChannel c : channels) b.append(c.title.isEmpty() ? c.stream : c.title).append(c.isFavorite ? "*" : "").append(",");
        return b.toString();
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void ownStationsAreAddedEditedDeletedAndKept() {
        RadioActivity a = start(null);
        menu(a, R.id.item_add);
        // A blank name and then a blank URL are both refused, so the list still holds its 5
        // stations.
        add(" ", "http://127.0.0.1/x", true);
        menu(a, R.id.item_add);
        add("X", " ", true);
        assertEquals(5, a.lvChannels.getCount());
        menu(a, R.id.item_add);
        // Name and URL are trimmed, the AAC button gives type aac, and the new station is marked
        // custom and shown first in the adapter.
        add(" Mine ", " http://127.0.0.1/mine ", false);
        assertEquals("Added Mine", ShadowToast.getTextOfLatestToast());
        RadioChannel mine = station("Mine");
        assertEquals("http://127.0.0.1/mine aac custom", mine.stream + " " + mine.type + (mine.isCustom ? " custom" : ""));
        assertEquals(6, a.lvChannels.getCount());
        assertEquals(mine, a.channelAdapter.getItem(0));

        longPress(a, "Mine");
        // Entry 2 of the own-station menu opens the dialog filled for editing; saving changes the
        // same RadioChannel object in place, so mine shows the new values and the count stays 6.
        item(R.array.custom_chanel_menu, 2);
        assertEquals("Mine http://127.0.0.1/mine", field(R.id.etDisplayName) + " " + field(R.id.etStreamUrl));
        add("Ours", "http://127.0.0.1/ours", true);
        assertEquals("Ours http://127.0.0.1/ours mp3", mine.title + " " + mine.stream + " " + mine.type);
        assertEquals(6, a.lvChannels.getCount());

        // A new activity has to read Ours back with its edited URL and type.
        a = start(null);
        RadioChannel ours = station("Ours");
        assertEquals("http://127.0.0.1/ours mp3", ours.stream + " " + ours.type);
        longPress(a, "Ours");
        // Entry 0 makes Ours a favourite, so its next long press shows the favourite menu, whose
        // entry 0 undoes that; the own-station menu then returns and its entry 3 deletes the
        // station.
        item(R.array.custom_chanel_menu, 0);
        assertTrue(ours.isFavorite);
        longPress(a, "Ours");
        item(R.array.favorite_chanel_menu, 0);
        longPress(a, "Ours");
        item(R.array.custom_chanel_menu, 3);
        assertNull(station("Ours"));
        assertEquals(5, a.lvChannels.getCount());
        // The deletion is kept as well: the next start lists only the 5 example stations.
        start(null);
        assertEquals(5, RadioList.getInstance().getChannels().size());
    }

    @Test
    public void favouritesFromMenusAndStarsMoveHeadersAndAreKept() {
        RadioActivity a = start(null);
        ListView list = a.lvChannels.getWrappedList();
        longPress(a, "Example Radio Three");
        // Menu entry 0 favours Three, then the star at adapter position 4 favours Five; favourites
        // move to the top in the order they were chosen and the rest keep their order.
        item(R.array.chanel_menu, 0);
        a.channelAdapter.getView(4, null, list).findViewById(R.id.ivChannelFavorite).performClick();
        assertEquals("Example Radio Three*,Example Radio Five*,Example Radio One,Example Radio Two,Example Radio Four,",
                titles(a.radioList.getChannels()));
        // Header views for positions 1 and 2 read Favourites and Stations, so Five (position 1) is
        // still in the favourite group and One (position 2) starts the plain stations.
        assertEquals("Favourites Stations", ((TextView) a.channelAdapter.getHeaderView(1, null, list).findViewById(R.id.tvChannelHeader)).getText()
                + " " + ((TextView) a.channelAdapter.getHeaderView(2, null, list).findViewById(R.id.tvChannelHeader)).getText());
        // The star at position 0 toggles Three back off.
        a.channelAdapter.getView(0, null, list).findViewById(R.id.ivChannelFavorite).performClick();
        assertFalse(station("Example Radio Three").isFavorite);

        longPress(a, "Example Radio Five");
        item(R.array.favorite_chanel_menu, 1);
        // The share entry starts an intent whose EXTRA_INTENT holds the send intent, as a chooser
        // does; its text is share_station_text with @station@ and @link@ filled in.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.share_station_text).replace("@station@", "Example Radio Five")
                .replace("@link@", AppSetup.APP_FULL_URL), send.getStringExtra(Intent.EXTRA_TEXT));
        longPress(a, "Example Radio Five");
        item(R.array.favorite_chanel_menu, 2);
        Intent site = shadowOf(a).getNextStartedActivity();
        // Entry 2 opens the station's site and entry 3 copies its stream URL and shows a toast.
        assertEquals(Intent.ACTION_VIEW + " http://www.example.com/", site.getAction() + " " + site.getData());
        longPress(a, "Example Radio Five");
        item(R.array.favorite_chanel_menu, 3);
        assertEquals("http://stream.example.com/five.mp3", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText());
        assertEquals("http://stream.example.com/five.mp3 copied", ShadowToast.getTextOfLatestToast());

        // After a restart Five is still the first favourite, and header id 0 marks the favourite
        // group, while the last case shows group 1 for a plain station.
        a = start(null);
        assertEquals("Example Radio Five*", titles(a.radioList.getChannels()).split(",")[0]);
        assertEquals(0, a.channelAdapter.getHeaderId(0));
    }

    @Test
    public void filterShowsOnlyChosenBitrates() {
        RadioActivity a = start(null);
        menu(a, R.id.action_filter);
        // The filter dialog lists the bitrates in the order RadioList.getBitrates returns them.
        assertEquals(Arrays.asList("128", "64", "192"), Arrays.asList(shadowOf(dialog()).getItems()));
        // Clicking 128 turns it off, which drops One and Two and leaves 3 stations; clicking it
        // again brings back all 5.
        shadowOf(dialog()).clickOnItem(0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(3, a.lvChannels.getCount());
        assertEquals("Example Radio Three,Example Radio Four,Example Radio Five,", titles(a.radioList.getChannels()));
        menu(a, R.id.action_filter);
        shadowOf(dialog()).clickOnItem(0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(5, a.lvChannels.getCount());
    }

    @Test
    public void m3uFileOffersOneDialogPerStream() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "list.m3u");
        try (FileWriter w = new FileWriter(file)) {
            // Three entries, and the second has no #EXTINF line, so its dialog comes with an empty
            // name.
            w.write("#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1/one\nhttp://127.0.0.1/two\n#EXTINF:-1,Three\nhttp://127.0.0.1/three\n");
        }
        RadioActivity a = start(view(Uri.fromFile(file).toString()));
        // One add dialog per stream, shown in turn: the first is filled from the file with MP3
        // checked.
        assertEquals("One http://127.0.0.1/one", field(R.id.etDisplayName) + " " + field(R.id.etStreamUrl));
        assertTrue(((RadioButton) dialog().findViewById(R.id.rgMp3)).isChecked());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        // Adding One brings up the next dialog, for the untitled stream.
        assertEquals(" http://127.0.0.1/two", field(R.id.etDisplayName) + " " + field(R.id.etStreamUrl));
        // Cancelling that dialog must leave exactly one add dialog open, the one for Three.
        dialog().cancel();
        host.idle();
        int open = 0;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.etStreamUrl) != null) open++;
        assertEquals(1, open);
        // Three is added as AAC; the imported stations come first in import order, ahead of the 5
        // examples, 7 in all.
        add("Three", "http://127.0.0.1/three", false);
        assertEquals("One,Three,Example", titles(a.radioList.getChannels()).substring(0, 17));
        assertEquals("aac", station("Three").type);
        assertEquals(7, a.lvChannels.getCount());
    }

    @Test
    public void plsOverHttpIsDownloadedFirstAndAFailureOnlyLogs() throws Exception {
        // A local server with a 10 s accept timeout answers two requests: /list.pls gets a
        // one-entry pls playlist and any other path a 404.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10000);
            Thread t = new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket s = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        boolean found = in.readLine().contains("/list.pls");
                        // Skips the request headers up to the blank line that ends them.
                        while (!in.readLine().isEmpty()) { }
                        String body = "[playlist]\r\nFile1=http://127.0.0.1/one\r\nTitle1=One\r\nNumberOfEntries=1\r\n";
                        OutputStream out = s.getOutputStream();
                        out.write((found ? "HTTP/1.0 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body
                                : "HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n").getBytes("UTF-8"));
                    } catch (Exception ignored) { }
                }
            });
            t.start();
            String base = "http://127.0.0.1:" + server.getLocalPort();
            RadioActivity a = start(view(base + "/list.pls"));
            // Checks the manifest sends browsable https links to .m3u and .pls files to
            // RadioActivity.
            for (String link : new String[] {"https://127.0.0.1:8443/evening.m3u", "https://127.0.0.1:8443/evening.pls"}) {
                Intent tapped = view(link).addCategory(Intent.CATEGORY_BROWSABLE);
                assertEquals(RadioActivity.class.getName(),
                        a.getPackageManager().resolveActivity(tapped, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
            }
            // The playlist is fetched off the main thread, so the import dialog is polled for up
            // to 5 s.
            assertTrue(host.waitFor(() -> dialog().findViewById(R.id.etStreamUrl) != null, 5000));
            assertEquals("One http://127.0.0.1/one", field(R.id.etDisplayName) + " " + field(R.id.etStreamUrl));
            AlertDialog imported = dialog();
            imported.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.idle();
            assertTrue(station("One").isCustom);
            // none.pls gets the 404; no new dialog may appear within 300 ms, so the failure leaves
            // the imported dialog as the latest.
            start(view(base + "/none.pls"));
            // Lets the server thread finish its second answer before the port is closed.
            t.join(5000);
            assertFalse(host.waitFor(() -> dialog() != imported, 300));
        }
    }

    @Test
    public void parserReadsM3uAndPlsWithAndWithoutTitles() {
        // Blank lines are skipped and a URL without #EXTINF gets an empty title.
        assertEquals("One,http://h/2,", titles(PlaylistParser.getRadioChannels("#EXTM3U\r\n#EXTINF:-1,One\r\nhttp://h/1\r\n\r\nhttp://h/2\r\n")));
        assertEquals("http://h/1,http://h/2,", titles(PlaylistParser.getRadioChannels("http://h/1\nhttp://h/2")));
        // Title0 has no File0 and is dropped, Title1 pairs with File1 by number, and the ftp File3
        // does not appear.
        ArrayList<RadioChannel> pls = PlaylistParser.getRadioChannels(
                "[playlist]\r\nTitle0=Lost\r\nFile1=http://h/1\r\nTitle1=One\r\nFile2=http://h/2\r\nFile3=ftp://h/3\r\n");
        assertEquals("One,http://h/2,", titles(pls));
        // Parsed stations default to mp3 and are marked custom.
        assertEquals("http://h/1 mp3 true", pls.get(0).stream + " " + pls.get(0).type + " " + pls.get(0).isCustom);
        // Empty text gives an empty list, not null.
        assertEquals(0, PlaylistParser.getRadioChannels("").size());
    }

    @Test
    public void radioListKeepsOrderIdsHeadersAndSavedState() {
        new Host();
        RadioList list = RadioList.getInstance();
        // Ids go on after the 5 examples, A 6 and B 7, and a null type becomes mp3.
        list.addChannel("A", "http://h/a", "aac");
        list.addChannel("B", "http://h/b", null);
        assertEquals(7, station("B").id);
        assertEquals("mp3", station("B").type);
        station("B").isFavorite = true;
        // getChannel(5) is Example Radio Five here, as the favourites in the titles below show.
        list.getChannel(5).isFavorite = true;
        list.updateFavorites();
        list.removeChannel(station("A"));
        assertEquals("Example Radio Five*,B*,Example Radio One,Example Radio Two,Example Radio Three,Example Radio Four,",
                titles(list.getChannels()));
        assertEquals(Arrays.asList("128", "64", "192"), list.getBitrates());
        // With only 64 ticked, Three and Four stay, and the favourite B stays too.
        list.setBitrateFilter(new HashSet<>(Arrays.asList("64")));
        assertEquals("B*,Example Radio Three,Example Radio Four,", titles(list.getChannels()));

        // After a new Host the list still has the favourites first, and the filter is not kept:
        // all 6 show.
        new Host();
        list = RadioList.getInstance();
        assertEquals("Example Radio Five*,B*,Example Radio One,Example Radio Two,Example Radio Three,Example Radio Four,",
                titles(list.getChannels()));
        list.addChannel("C", "http://h/c", "aac");
        // A's id 6 is not reused; C gets 8.
        assertEquals(8, station("C").id);
        // C is not a favourite and is in group 1.
        assertEquals(1, RadioList.getGroup(station("C")));
    }
}

/*
 * Runs the app against a local HttpServer that serves the station API on the api_url port. answers
 * maps request paths to JSON bodies that tests change mid-run, .png paths serve image files from
 * disk, and requests counts hits per path. The tests check how the now-playing notification splits
 * titles and loads artwork, and how the history list fills, refetches and keeps row images
 * straight.
 */
package com.melnetor.m5f12408a9;

import static com.melnetor.m5f12408a9.AppHost.app;
import static com.melnetor.m5f12408a9.AppHost.notification;
import static com.melnetor.m5f12408a9.AppHost.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Now playing and song history against a station served on the port that the settings name. */
@RunWith(RobolectricTestRunner.class)
public class StationTest {
    HttpServer server;
    /**
     * Maps each path to its JSON body; tests change entries while the app polls.
     */
    Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Hit count per path. The server's threads merge into it, so it is concurrent.
     */
    Map<String, Integer> requests = new ConcurrentHashMap<>();
    AppHost host = new AppHost();
    /**
     * Only the port of api_url is used; the server listens on localhost at that port.
     */
    String base = "http://localhost:" + Uri.parse(app().getString(R.string.api_url)).getPort();

    @Before
    public void serve() throws Exception {
        // Two history tracks. One has a title to split and artwork served after a one-second
        // delay; the other has a plain title and the smaller avatar image.
        answers.put("/api/History", "{\"tracks\": [{\"title\": \"Artist - Song\", \"artwork_url\": \"" + base + "/slow.png\"},"
                + " {\"title\": \"Ident\", \"artwork_url\": \"" + base + "/small.png\"}]}");
        server = HttpServer.create(new InetSocketAddress("localhost", Uri.parse(app().getString(R.string.api_url)).getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            // small.png serves the app's avatar drawable and any other .png serves the stub
            // artwork. Both are read from paths relative to the working directory.
            byte[] body = path.endsWith(".png")
                    ? Files.readAllBytes(Paths.get(path.equals("/small.png") ? "src/main/res/drawable/avatar.png" : "stubs/artwork.png"))
                    : answers.get(path).getBytes(StandardCharsets.UTF_8);
            if (path.equals("/slow.png")) {
                // The delay comes before the headers, so the client waits the whole second.
                pause(1000);
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * A real sleep; the looper clock does not move.
     */
    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @After
    public void stop() {
        // Stops at once, which frees the port for the next test's server.
        server.stop(0);
    }

    static CharSequence title() {
        return notification().extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    static CharSequence text() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void nowPlayingSplitsTitleAndFetchesArtworkOnce() throws Exception {
        answers.put("/api/NowPlaying", "{\"current_track\": {\"title\": \"Artist - Song\", \"artwork_url_large\": \"" + base + "/art.png\"}}");
        final int[] updates = {0};
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter(PlayerService.BROADCAST_UPDATE));
        host.launch(3600000);
        host.service.withIntent(new Intent(PlayerService.INTENT_PLAY)).startCommand(0, 2);
        // After twelve seconds of polling, the title is split at " - " into song and artist, and
        // the artwork arrives as the large icon. Exactly two update broadcasts are seen, art.png
        // is requested once however often polls return it, and logo.png is not requested.
        pass(12);
        assertEquals("Song", title().toString());
        assertEquals("Artist", text().toString());
        assertNotNull(notification().getLargeIcon());
        assertEquals(2, updates[0]);
        assertEquals(1, (int) requests.get("/art.png"));
        assertNull(requests.get("/logo.png"));

        // With no " - " in the title, all of it is the song and there is no artist.
        answers.put("/api/NowPlaying", "{\"current_track\": {\"title\": \"Station Ident\", \"artwork_url_large\": \"\"}}");
        pass(5);
        assertEquals("Station Ident", title().toString());
        assertEquals("", text().toString());

        // A separator with nothing after it gives an empty song title.
        answers.put("/api/NowPlaying", "{\"current_track\": {\"title\": \"Artist - \", \"artwork_url_large\": \"\"}}");
        pass(5);
        assertEquals("", title().toString());
        assertEquals("Artist", text().toString());

        // Pausing blanks both texts and requests logo.png once.
        host.service.withIntent(new Intent(PlayerService.INTENT_PAUSE)).startCommand(0, 3);
        pass(5);
        assertEquals("", title().toString());
        assertEquals("", text().toString());
        assertEquals(1, (int) requests.get("/logo.png"));
    }

    @Test
    public void historyListsTracksWithArtworkAndRefetchesOnResume() throws Exception {
        host.launch(3600000);
        // Three seconds cover the one-second delay on slow.png.
        pass(3);
        ListView list = (ListView) host.activity.get().findViewById(R.id.lvMain);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Song", ((TextView) row.findViewById(R.id.songTitle)).getText().toString());
        assertEquals("Artist", ((TextView) row.findViewById(R.id.songArtist)).getText().toString());
        assertEquals("Ident", ((TextView) list.getChildAt(1).findViewById(R.id.songTitle)).getText().toString());
        assertEquals("", ((TextView) list.getChildAt(1).findViewById(R.id.songArtist)).getText().toString());
        // The first row shows the downloaded stub artwork, 64 px wide, rather than the
        // placeholder.
        assertEquals(64, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.songImage)).getDrawable()).getBitmap().getWidth());

        host.activity.pause().resume();
        pass(1);
        // Resuming fetches the history again.
        assertEquals(2, (int) requests.get("/api/History"));

        // The rows change only with the adapter's refresh on the main thread, so until it runs the
        // adapter still has the count that the list was told.
        answers.put("/api/History", "{\"tracks\": [{\"title\": \"Artist - \", \"artwork_url\": \"\"}]}");
        host.activity.pause().resume();
        pause(1000);
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // Now the posted refresh runs, and the list holds the single new track, with an empty
        // title and the artist "Artist".
        pass(1);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Artist", ((TextView) list.getChildAt(0).findViewById(R.id.songArtist)).getText().toString());
    }

    @Test
    public void reusedRowKeepsTheImageOfItsCurrentAddress() throws Exception {
        host.launch(3600000);
        pass(3);
        ListView list = (ListView) host.activity.get().findViewById(R.id.lvMain);
        SongHistoryListAdapter adapter = (SongHistoryListAdapter) list.getAdapter();
        // An empty cache forces getView to download again.
        adapter.imageLoader.clearCache();
        View row = adapter.getView(0, null, list);
        ImageView image = row.findViewById(R.id.songImage);
        // Until a download lands, the row shows the avatar placeholder.
        assertEquals(R.drawable.avatar, shadowOf(image.getDrawable()).getCreatedFromResId());
        // The same row view is reused for row 1, whose small.png arrives before the delayed
        // slow.png.
        adapter.getView(1, row, list);
        pass(3);
        // 48 px is the avatar file served for small.png. The late slow.png image, 64 px, was
        // dropped because the view now wants small.png.
        assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }
}

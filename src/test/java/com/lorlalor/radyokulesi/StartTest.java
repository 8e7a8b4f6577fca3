/*
 * Starts the app against a test server that serves two stations and checks the list shown at
 * launch. It then drives ServiceManager.fetchInit through three cases: an unchanged answer,
 * changed data from a second server, and an address where nothing answers. For each case it waits
 * in real time for the server threads and then idles the main looper.
 */
package com.lorlalor.radyokulesi;

import android.widget.ListView;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;

import com.lorlalor.radyokulesi.API.ServiceManager;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.manager.DataManager;

import net.bluespiresoftware.aRadioCat.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import stubserver.RadioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start: launcher intent -> MainActivity lists the stations of the server's init data. */
public class StartTest extends AppTestBase {

    /** Init data of two stations, Alfa FM and Beta Radyo. */
    public static final String TWO_STATIONS = "{\"stations\":["
            + "{\"id\":1,\"name\":\"Alfa FM\",\"url\":\"{base}/stream/1\",\"hits\":5,\"tags\":[1],\"prov\":6},"
            + "{\"id\":2,\"name\":\"Beta Radyo\",\"url\":\"{base}/stream/2\",\"hits\":9,\"tags\":[1],\"prov\":6}],"
            + "\"tags\":[{\"id\":1,\"name\":\"Pop\",\"count\":2}],"
            + "\"provinceGroups\":[{\"id\":1,\"name\":\"Türkiye\",\"provs\":[{\"id\":6,\"name\":\"Ankara\",\"count\":2}]}],"
            + "\"storeUrl\":\"{base}/app\"}";

    /**
     * The server for this class serves TWO_STATIONS and a single ICY title.
     */
    @Override
    protected RadioServer startServer() throws Exception {
        return serve(TWO_STATIONS, "[\"A - B\"]");
    }

    @Test
    public void launcherShowsTheServersStations() {
        // launch returns only after DataManager has stations and the looper has idled.
        MainActivity activity = launch().get();

        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Alfa FM", "Beta Radyo"), rowTitles(list));
        assertEquals(View.GONE, activity.findViewById(R.id.main_init_fetch_progressbar).getVisibility());
        // A result of 0 means the FLAG_NOT_TOUCHABLE bit is clear, so the window accepts touches
        // once the data has arrived.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // night mode is off by default: the app is light even when the system is dark
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void unchangedAnswerKeepsTheDataChangedOneRebuildsTheShownListAndFailedFetchLeavesTheAppUsable() throws Exception {
        MainActivity activity = launch().get();
        Object firstStation = DataManager.getStations().get(0);

        // Launch already made one GET /init, so this call is the second.
        ServiceManager.fetchInit(activity);
        waitFor(() -> server.received().stream().filter(r -> r.startsWith("GET /init")).count() == 2);
        idle(500);
        List<String> inits = server.received();
        // The last request carries the sequence DataManager holds, so the server can answer
        // unchanged.
        assertTrue(inits.get(inits.size() - 1).contains("seq=" + DataManager.getSequence()));
        assertEquals(2, DataManager.getStations().size());
        // Checks object identity: the same Station instance proves the data was kept, not parsed
        // again.
        assertTrue(firstStation == DataManager.getStations().get(0));

        // a changed answer: the genre list on screen is rebuilt from the new stations at the update
        activity.applyFilterId(MainActivity.FilterType.Genre, 1);
        ListView list = activity.findViewById(android.R.id.list);
        // The changed data adds a third station with id 3, so the count goes from 2 to 3 and then
        // back to 2 when the first server answers again.
        RadioServer changed = serve(TWO_STATIONS.replace("\"prov\":6}],",
                "\"prov\":6},{\"id\":3,\"name\":\"Gama\",\"url\":\"{base}/stream/3\",\"tags\":[1],\"prov\":6}],"), "[]");
        for (RadioServer answering : new RadioServer[] {changed, server}) {
            useServer(answering.baseUrl());
            ServiceManager.fetchInit(activity);
            waitFor(() -> DataManager.getStations().size() == (answering == changed ? 3 : 2));
            idle(500);
            // The genre list adapter has to follow each update, with 3 rows and then 2.
            assertEquals(DataManager.getStations().size(), list.getAdapter().getCount());
        }
        changed.stop();

        // Nothing listens on port 1, so this fetch fails.
        useServer("http://127.0.0.1:1");
        ServiceManager.fetchInit(activity);
        // The failure is posted to the main looper, which runs only when idled. So the bar is
        // shown first, and the failure path must hide it again.
        activity.animateProgressBar(true);
        waitFor(() -> activity.findViewById(R.id.main_init_fetch_progressbar).getVisibility() == View.GONE);
        assertEquals(2, DataManager.getStations().size());
        assertEquals(2, ((ListView) activity.findViewById(android.R.id.list)).getChildCount());
        assertFalse(activity.isFinishing());
    }
}

/*
 * Runs the same tests against three playlist manager IntentServices, each described by a Manager
 * record that holds its class, action prefix, static queries and current-playlist accessors. Tests
 * build Playlist objects and save them through Playlist.PlaylistStore. They hand action intents to
 * the service's onStartCommand, then idle the worker and main loopers and compare the collected
 * broadcasts with expected strings. Each manager's current playlist and AudioService.playlist are
 * static, so setUp clears both. Two tests deliberately hold the worker thread inside a job, one
 * with a named pipe and one with the assets lock, so that CANCEL arrives while the job runs.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each playlist manager, started with its own intents as the host would, answering through its
 * local broadcasts (recorded as "BROADCAST STATUS PLAYLIST_ID") and its status queries.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * All three managers read extras under this one prefix, while each builds its actions and
     * broadcasts from its own prefix.
     */
    private static final String EXTRA = "com.Ralritec.djsaymeowmeow.learntomeow.PlaylistManager.extra.";

    /** What differs between the managers: their names, and the metadata that EXPAND keeps. */
    record Manager(Class<? extends IntentService> type, String prefix, Function<ContextWrapper, PlaylistStatus> status,
            Predicate<ContextWrapper> loadingQuery, Predicate<ContextWrapper> savingQuery,
            Predicate<ContextWrapper> expandingQuery, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
            BiFunction<Context, String, Intent> loadIntent, String expandedMetadata) {
        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each expandedMetadata lists fields in metadata() order: type, title, subtitle,
        // description, genre, language, author, imageUrl, version. For example, the first manager
        // keeps title, description, language, author and version 3 and leaves the rest null, while
        // the third keeps type, subtitle and genre and reports version 0.
        return Arrays.asList(new Object[][] {
            {new Manager(Audioplayer_1594139278_3d50229a7a_PlaylistManager.class,
                    Audioplayer_1594139278_3d50229a7a_PlaylistManager.getActionPrefix(),
                    Audioplayer_1594139278_3d50229a7a_PlaylistManager::readStatus,
                    Audioplayer_1594139278_3d50229a7a_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1594139278_3d50229a7a_PlaylistManager::isSavingOrExpanding,
                    Audioplayer_1594139278_3d50229a7a_PlaylistManager::isExpanding,
                    Audioplayer_1594139278_3d50229a7a_PlaylistManager::getLoadedPlaylist,
                    Audioplayer_1594139278_3d50229a7a_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1594139278_3d50229a7a_PlaylistManager::createLoadIntent,
                    "null|Meows|null|How to meow|null|cat|DJ|null|3")},
            {new Manager(Audioplayer_1596621109_8f10430cad_PlaylistManager.class,
                    Audioplayer_1596621109_8f10430cad_PlaylistManager.getActionPrefix(),
                    Audioplayer_1596621109_8f10430cad_PlaylistManager::getStatus,
                    Audioplayer_1596621109_8f10430cad_PlaylistManager::isLoading,
                    Audioplayer_1596621109_8f10430cad_PlaylistManager::isSaving,
                    Audioplayer_1596621109_8f10430cad_PlaylistManager::isExpanding,
                    Audioplayer_1596621109_8f10430cad_PlaylistManager::getSharedPlaylist,
                    Audioplayer_1596621109_8f10430cad_PlaylistManager::setSharedPlaylist,
                    Audioplayer_1596621109_8f10430cad_PlaylistManager::createLoadIntent,
                    "null|Meows|null|How to meow|null|cat|DJ|cat.png|0")},
            {new Manager(Audioplayer_1614346930_e7754b5189_PlaylistManager.class,
                    Audioplayer_1614346930_e7754b5189_PlaylistManager.actionPrefix(),
                    Audioplayer_1614346930_e7754b5189_PlaylistManager::readStatus,
                    Audioplayer_1614346930_e7754b5189_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1614346930_e7754b5189_PlaylistManager::isSavingOrExpanding,
                    Audioplayer_1614346930_e7754b5189_PlaylistManager::isExpanding,
                    Audioplayer_1614346930_e7754b5189_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1614346930_e7754b5189_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1614346930_e7754b5189_PlaylistManager::createLoadIntent,
                    "lesson|Meows|Lesson one|How to meow|feline|null|null|null|0")},
        });
    }

    private final Manager manager;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One entry per broadcast, added by the receiver on the main thread and drained by answers().
     */
    private final List<String> answers = new ArrayList<>();
    private IntentService service;
    /**
     * Rises by one with each intent, as start ids do when the system starts a service repeatedly.
     */
    private int startId;

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() {
        // Both are static and outlive a test, so they are cleared to keep one test's playlist out
        // of the next.
        manager.setCurrent().accept(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        // With CATEGORY_DEFAULT added, broadcasts that carry that category also match; broadcasts
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(manager.prefix() + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the action's last segment, then the STATUS and PLAYLIST_ID extras.
                // Absent extras print as null, for example "PLAYLIST_SAVED null null".
                answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                        + intent.getStringExtra(EXTRA + "STATUS") + " " + intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
            }
        }, filter);
        // setupService creates the service and runs onCreate, which starts the IntentService's
        // worker thread.
        service = Robolectric.setupService(manager.type());
    }

    private static Playlist playlist(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Meows");
        builder.type = "lesson";
        builder.subtitle = "Lesson one";
        builder.description = "How to meow";
        builder.genre = "feline";
        builder.language = "cat";
        builder.author = "DJ";
        builder.imageUrl = "cat.png";
        builder.version = 3;
        // addTracks takes parallel arrays of paths, titles, descriptions and types, one entry per
        // track.
        return builder.addTracks(new String[] {"meow.mp3", "purr.ogg"}, new String[] {"Meow", "Purr"},
                new String[] {"Short", "Long"}, new String[] {"lesson", "song"}).build();
    }

    private static String metadata(Playlist playlist) {
        // String.join writes a null field as "null", so unset metadata still shows up in the
        // comparison.
        return String.join("|", playlist.type, playlist.title, playlist.subtitle, playlist.description, playlist.genre,
                playlist.language, playlist.author, playlist.imageUrl, String.valueOf(playlist.version));
    }

    private static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder(playlist.id + " " + metadata(playlist));
        for (AudioItem track : playlist.tracks) {
            // Each track adds one space-separated field after the playlist's metadata, so track
            // count and order both take part in the comparison.
            text.append(" ").append(String.join("|", track.path, track.title, track.description, track.type));
        }
        return text.toString();
    }

    private Intent action(String name, String filename) {
        return new Intent(manager.prefix() + "action." + name).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Hands the intents to the service, as the host does with the intents it is started with. */
    private void start(Intent... intents) {
        for (Intent intent : intents) {
            // onStartCommand only queues the intent for the worker and returns, so several intents
            // can be queued before any of them runs.
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** The looper of the IntentService's worker thread. */
    private Looper worker() {
        // IntentService keeps its worker looper in this private field, so it is read by
        // reflection.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** Waits, ten seconds at most, until the worker thread is inside the given method. */
    private void awaitWorkerIn(String method) throws InterruptedException {
        // Polls the worker's stack every millisecond. The assertion fails the test if ten seconds
        // pass before the method appears.
        for (long end = System.currentTimeMillis() + 10000;
                !Arrays.toString(worker().getThread().getStackTrace()).contains(method); Thread.sleep(1)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    /** Waits until the worker has handled every intent, then takes the broadcasts that it sent. */
    private List<String> answers() {
        // Idling the worker's looper runs every queued intent; idling the main looper then
        // delivers the local broadcasts to the receiver.
        shadowOf(worker()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Copying and then clearing makes each call return only the broadcasts sent since the last
        // call.
        List<String> taken = new ArrayList<>(answers);
        answers.clear();
        return taken;
    }

    private List<String> run(Intent... intents) {
        start(intents);
        return answers();
    }

    private PlaylistStatus status() {
        // The static queries take a ContextWrapper, which the application context is.
        return manager.status().apply((ContextWrapper) context);
    }

    @Test
    public void loadAnswersLoadedNotFoundStaleOrError() throws Exception {
        Playlist.PlaylistStore store = new Playlist.PlaylistStore(playlist("list-1"));
        store.save(context, "saved");
        // A load that succeeds broadcasts LOADED with no status and the playlist's id, and the
        // status becomes FRESH.
        assertEquals(List.of("PLAYLIST_LOADED null list-1"), run(manager.loadIntent().apply(context, "saved")));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("list-1", manager.current().get().id);
        // A missing file gives NOT_LOADED with status NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND null"), run(manager.loadIntent().apply(context, "missing")));
        // Spins until the clock is more than 1 ms past the store's timestamp, so the saved file is
        // at least 2 ms old and a MAX_AGE_MILLISECS of 1 makes it STALE.
        while (System.currentTimeMillis() <= store.timestamp + 1) {
            Thread.yield();
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE null"),
                run(manager.loadIntent().apply(context, "saved").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        // Truncated JSON makes the load fail while parsing, giving ERROR_LOADING.
        Files.write(new File(context.getFilesDir(), "broken").toPath(), "{\"id\":".getBytes());
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING null"), run(manager.loadIntent().apply(context, "broken")));
        // An empty name gives an ERROR broadcast rather than NOT_LOADED, and the status stays
        // ERROR_LOADING.
        assertEquals(List.of("ERROR ERROR_LOADING null"), run(manager.loadIntent().apply(context, "")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandTakesTracksFromArraysThenSaves() throws Exception {
        // Framework string arrays stand in for track data: imProtocols gives paths and types,
        // phoneTypes gives titles and descriptions. The expected text reads the same arrays, so
        // their contents don't matter.
        Intent expand = action("EXPAND", "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.imProtocols)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols);
        // There is no current playlist yet, so EXPAND fails with ERROR_EXPANDING.
        assertEquals(List.of("ERROR ERROR_EXPANDING null"), run(expand));
        new Playlist.PlaylistStore(playlist("list-2")).save(context, "saved");
        // Queued together, the expand works on the just-loaded list-2, and SAVE_AFTER_EXPANDING
        // adds a PLAYLIST_SAVED that carries no playlist id.
        assertEquals(List.of("PLAYLIST_LOADED null list-2", "PLAYLIST_EXPANDED null list-2", "PLAYLIST_SAVED null null"),
                run(manager.loadIntent().apply(context, "saved"), expand));
        assertEquals(PlaylistStatus.SAVED, status());
        // The expanded playlist replaces the loaded tracks with one track per array row, and keeps
        // only the manager's expandedMetadata.
        StringBuilder expected = new StringBuilder("list-2 " + manager.expandedMetadata());
        String[] protocols = context.getResources().getStringArray(android.R.array.imProtocols);
        String[] phoneTypes = context.getResources().getStringArray(android.R.array.phoneTypes);
        for (int row = 0; row < protocols.length; row++) {
            expected.append(" ").append(String.join("|", protocols[row], phoneTypes[row], phoneTypes[row], protocols[row]));
        }
        assertEquals(expected.toString(), describe(manager.current().get()));
        // The expanded playlist is also handed to AudioService.playlist as the same object.
        assertSame(manager.current().get(), AudioService.playlist);
        // Reading "expanded" back proves that the saved file matches the playlist held in memory.
        Playlist.PlaylistStore stored = new Playlist.PlaylistStore();
        stored.load(context, "expanded");
        assertEquals(expected.toString(), describe(stored.createPlaylist(context)));
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() {
        Playlist saved = playlist("list-3");
        manager.setCurrent().accept(saved);
        // An empty file name gives ERROR_SAVING.
        assertEquals(List.of("ERROR ERROR_SAVING null"), run(action("SAVE", "")));
        assertEquals(List.of("PLAYLIST_SAVED null null"), run(action("SAVE", "round")));
        // Clearing the current playlist makes sure the comparison below sees the loaded playlist,
        // not the saved object.
        manager.setCurrent().accept(null);
        assertEquals(List.of("PLAYLIST_LOADED null list-3"), run(manager.loadIntent().apply(context, "round")));
        assertEquals(describe(saved), describe(manager.current().get()));
    }

    @Test
    public void cancelWhileLoadingCancelsTheQueuedExpandToo() throws Exception {
        new Playlist.PlaylistStore(playlist("list-4")).save(context, "saved");
        manager.setCurrent().accept(playlist("list-5"));
        File held = new File(context.getFilesDir(), "held");
        // mkfifo creates a named pipe, and an exit code of 0 means it was made. Opening the pipe
        // for reading blocks until a writer opens it, which holds the worker inside
        // PlaylistStore.load.
        assertEquals(0, new ProcessBuilder("mkfifo", held.getPath()).start().waitFor());
        // The EXPAND waits in the worker's queue behind the load.
        start(manager.loadIntent().apply(context, "held"), action("EXPAND", null));
        // The worker's load opens the pipe and reads it till the test closes it.
        awaitWorkerIn("PlaylistStore.load");
        // Opening the writer releases the worker's open. Its read then waits for data while the
        // queries look at the load in progress.
        try (FileOutputStream pipe = new FileOutputStream(held)) {
            assertTrue(manager.loadingQuery().test((ContextWrapper) context));
            assertFalse(manager.savingQuery().test((ContextWrapper) context));
            // CANCEL arrives while the load is running. The expected answers show that it cancels
            // both that load and the queued EXPAND.
            start(action("CANCEL", null));
            // The saved playlist's bytes, followed by closing the pipe, let the load finish
            // reading after the cancel has been registered.
            pipe.write(Files.readAllBytes(new File(context.getFilesDir(), "saved").toPath()));
        }
        // list-5 stays current and AudioService.playlist stays null: neither the loaded list-4 nor
        // an expand took effect.
        assertEquals(List.of("ERROR CANCELLED_LOADING null", "ERROR CANCELLED_EXPANDING list-5"), answers());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("list-5", manager.current().get().id);
        assertNull(AudioService.playlist);
    }

    @Test
    public void cancelWhileExpanding() throws Exception {
        manager.setCurrent().accept(playlist("list-6"));
        Intent expand = action("EXPAND", null);
        // phoneTypes serves for all four arrays; only the blocking inside the read matters here.
        for (String name : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            expand.putExtra(EXTRA + name + "_RES_ID", android.R.array.phoneTypes);
        }
        // The worker waits here when it reads the arrays, after it has made its builder.
        synchronized (service.getResources().getAssets()) {
            // The test holds the lock on the service's AssetManager, so the worker blocks when it
            // reads the arrays, until the synchronized block ends.
            start(expand);
            awaitWorkerIn("AssetManager.getResourceStringArray");
            // During an expand, both the expanding and the saving queries report true.
            assertTrue(manager.expandingQuery().test((ContextWrapper) context));
            assertTrue(manager.savingQuery().test((ContextWrapper) context));
            // CANCEL is handed over while the worker is still blocked, so the worker finds it once
            // the lock is released.
            start(action("CANCEL", null));
        }
        // A single broadcast reports the cancelled expand with the current playlist's id, list-6.
        assertEquals(List.of("ERROR CANCELLED_EXPANDING list-6"), answers());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}

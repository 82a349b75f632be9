/*
 * Shared setup for the app's Robolectric tests. The cycle map server and its data directory live
 * in static fields, so one server serves every test in the JVM, while each test gets fresh data
 * files and a reset LocationProvider. Tests call start() to launch the activity and wait for the
 * map's first load, then use the tab, fragment and waiting helpers. leaveMap runs after each test.
 */
package se.pridebex.citybikes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import cyclemap.CycleMapServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import se.pridebex.citybikes.locations.LocationProvider;

/**
 * Starts the cycle map stand-in server once, on a copy of its files, with the two settings
 * pointing at it, and launches MainActivity as a user would.
 */
public abstract class AppTestBase {
  static final Path STUB_DIR = Path.of("stubs", "cyclemap");
  /**
   * A temporary directory made once; the server reads its data from here, and editData rewrites
   * files in it.
   */
  static Path dataDir;
  static CycleMapServer server;
  /**
   * Kept so that a test which stops the server can start it again on the same port, which the two
   * properties already name.
   */
  static int port;

  ActivityController<MainActivity> controller;
  MainActivity activity;

  @Before
  public void startServer() throws Exception {
    if (server == null) {
      dataDir = Files.createTempDirectory("cyclemap");
      server = new CycleMapServer(dataDir, "OPERATOR_ID_PLACEHOLDER", "OPERATOR_SECRET_PLACEHOLDER");
      // start returns the port in use, and both properties are built from it.
      port = server.start(0);
      System.setProperty("cyclemap.services", "http://127.0.0.1:" + port + "/services");
      System.setProperty("cyclemap.uploads", "http://127.0.0.1:" + port + "/Uploads");
    }
    // Copied before every test, replacing what is there, so edits made by an earlier test's
    // editData are undone.
    for (String name : new String[] {"stations.xml", "sthlm.pdf", "uppsala.pdf"}) {
      Files.copy(STUB_DIR.resolve(name), dataDir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
    }
    // The provider is a singleton, so stations cached by an earlier test would otherwise carry
    // over.
    LocationProvider.getInstance().resetLocations();
  }

  /**
   * Leaves the Map tab once its load has ended (its progress dialog keeps a user from leaving
   * sooner), so that the next activity sets its map up anew.
   */
  @After
  public void leaveMap() {
    if (activity != null && activity.getActionBar().getSelectedNavigationIndex() == 0) {
      waitForLoad();
      selectTab(1);
    }
  }

  MainActivity start() {
    // setup drives the activity through create, start and resume, as a launch would.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    waitForLoad();
    return activity;
  }

  /** Replaces a value in the server's copy of its data file. */
  static void editData(String from, String to) throws Exception {
    Path file = dataDir.resolve("stations.xml");
    // Every match is replaced. A from string that is not in the file leaves it unchanged without
    // any error, so only the test's later asserts reveal the mistake.
    Files.writeString(file, Files.readString(file).replace(from, to));
  }

  void selectTab(int index) {
    activity.getActionBar().selectTab(activity.getActionBar().getTabAt(index));
    idle();
  }

  <T> T shownFragment() {
    @SuppressWarnings("unchecked")
    T fragment = (T) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    return fragment;
  }

  GoogleMap map() {
    return ((SupportMapFragment) activity.getSupportFragmentManager()
        .findFragmentById(R.id.location_map)).getMap();
  }

  /** Waits for the map's station load to end. */
  void waitForLoad() {
    CityBikesMapFragment mapFragment = shownFragment();
    // A null updateTask counts as finished, so this returns at once if no load was ever started.
    // It only works while the map fragment is the one shown.
    waitUntil(() -> mapFragment.updateTask == null
        || ((AsyncTask<?, ?, ?>) mapFragment.updateTask).getStatus() == AsyncTask.Status.FINISHED);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds, as background tasks post their results. */
  static void waitUntil(BooleanSupplier condition) {
    // Ten-second deadline. The condition is polled every 10 ms, and the main looper is idled
    // between polls so results posted by background threads get run.
    long end = System.currentTimeMillis() + 10000;
    idle();
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      idle();
    }
    // One more idle runs whatever the step that made the condition true posted.
    idle();
  }
}

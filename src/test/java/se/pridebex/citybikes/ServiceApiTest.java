/*
 * Calls RestApiClient and LocationProvider directly, without an activity, against the server that
 * AppTestBase starts. It checks that requests carry a hash the server accepts and the app's user
 * agent, and that a bad hash gets 401. It also checks that a failed call becomes
 * ApiClientException and how the rack answer is turned into stations and rack data.
 */
package se.pridebex.citybikes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.pridebex.citybikes.api.ApiClientException;
import se.pridebex.citybikes.api.RestApiClient;
import se.pridebex.citybikes.api.security.Authentication;
import se.pridebex.citybikes.locations.BikeLocation;
import se.pridebex.citybikes.locations.BikeLocationData;
import se.pridebex.citybikes.locations.LocationProvider;

/** The signed requests to the cycle map service, and the station data read from them. */
@RunWith(RobolectricTestRunner.class)
public class ServiceApiTest extends AppTestBase {

  @Test
  public void signedRequestsPassTheServerCheckAndCarryTheUserAgent() {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // The server runs in this JVM and logs each request to standard output, so capturing that
    // output shows what the server received.
    System.setOut(new PrintStream(printed, true));
    try {
      // All 6 racks of the answer are returned here, while the station list built by
      // LocationProvider keeps only 5 of them.
      assertEquals(6, new RestApiClient().getRackList().getRacks().size());
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString().contains("GET /services/getracks (User-Agent: "
        + MainActivity.getUserAgent() + ")"));
  }

  @Test
  public void aWrongHashIsRefusedAndAFailedCallBecomesApiClientException() throws Exception {
    Authentication token = Authentication.getNewToken();
    HttpURLConnection connection = (HttpURLConnection) new URL(
        System.getProperty("cyclemap.services") + "/getracks").openConnection();
    connection.setRequestProperty("Auth-Operator", token.getOperatorId());
    connection.setRequestProperty("Auth-String", token.getUniqueRequestString());
    // The hash comes from a second token, so it does not match this token's request string, and
    // the server answers 401.
    connection.setRequestProperty("Auth-Hash", Authentication.getNewToken().getHash());
    assertEquals(401, connection.getResponseCode());

    try {
      // The test expects this call for rack 99 to fail and to surface as ApiClientException.
      new RestApiClient().getBikeRack(99L);
      fail();
    } catch (ApiClientException expected) {
    }
  }

  @Test
  public void stationsSkipRacksAt00AndCountOnlyOnline1AsOnline() throws Exception {
    // Gives one online rack the status value 2 instead of 1, and the ready_bikes line narrows the
    // match to that rack. Only 1 counts as online, so Stora torget becomes OFFLINE.
    editData("<online>1</online>\n    <ready_bikes>3</ready_bikes>",
        "<online>2</online>\n    <ready_bikes>3</ready_bikes>");
    List<BikeLocation> stations = LocationProvider.getInstance().getLocationsFromServer();
    assertEquals(5, stations.size());
    assertEquals("Centralstationen", stations.get(0).getName());
    assertEquals(59.3308, stations.get(0).getLocation().latitude, 1e-9);
    assertEquals(BikeLocationData.RackStatus.ONLINE_OK, stations.get(0).getLocationData().getStatus());
    assertEquals("Stora torget", stations.get(4).getName());
    assertEquals(BikeLocationData.RackStatus.OFFLINE, stations.get(4).getLocationData().getStatus());
  }

  @Test
  public void anUnreachableServerKeepsThePreviousStations() throws Exception {
    List<BikeLocation> before = LocationProvider.getInstance().getLocationsFromServer();
    server.stop();
    try {
      // assertSame checks that when the fetch fails, the provider returns the very list it
      // returned before, not a new or empty one.
      assertSame(before, LocationProvider.getInstance().getLocationsFromServer());
    } finally {
      server.start(port);
    }
  }

  @Test
  public void anOfflineRackReportsNoBikesAndNoSlots() {
    // An offline rack reports 0 bikes and 0 slots, while online rack 1 still shows its 8 bikes.
    BikeLocationData offline = LocationProvider.getInstance().getLocationDataFromServer(4L);
    assertEquals(0, offline.getAvailableBikes());
    assertEquals(0, offline.getFreeSlots());
    assertEquals(8, LocationProvider.getInstance().getLocationDataFromServer(1L).getAvailableBikes());
  }
}

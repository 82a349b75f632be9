/*
 * Drives the Report tab's damage form: tapping parts of the bike picture to tick problems,
 * choosing a lock, and sending the report. Results are read from the server's printed log or from
 * the alert or toast shown. Helpers open the tab, tap the picture at fixed coordinates and pick
 * dialog items. Other tests first set the camera feature, storage state, saved report count or
 * server state, to reach the photo, missing-field, limit and failure paths.
 */
package se.pridebex.citybikes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServiceFragmentTest extends AppTestBase {

  private View view(int id) {
    return activity.findViewById(id);
  }

  private void openReportTab() {
    start();
    selectTab(2);
  }

  /** Taps the bike picture on its chain block. */
  private void tapChain() {
    // A lifted finger at (110, 140) falls on the chain part of the picture; an ACTION_UP event
    // alone is enough to tick it.
    view(R.id.bike_image_default).dispatchTouchEvent(
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 110, 140, 0));
  }

  private void chooseLock(int index) {
    view(R.id.service_lock_number).performClick();
    idle();
    // Items are zero-based: index 0 becomes lock 1 and index 2 becomes lock 3 in the sent report.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    idle();
  }

  private String submit() {
    view(R.id.submit_report_button).performClick();
    idle();
    // Returns the message of the alert that the submit opened.
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  /** Submits the form and returns what the server printed while the report went out. */
  private String sendReport() {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      view(R.id.submit_report_button).performClick();
      ServiceFragment form = shownFragment();
      // The progress dialog hides when the send ends. Standard output is restored in finally even
      // if the wait times out.
      waitUntil(() -> !form.dialog.isShowing());
    } finally {
      System.setOut(out);
    }
    return printed.toString();
  }

  /** Stands in for the device's media store, which Android asks to scan the camera's file. */
  public static class MediaStoreProvider extends ContentProvider {
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
      // Every method gives an empty or null answer, which is enough for the scan request not to
      // fail.
      return new Bundle();
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
      return null;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
      return 0;
    }
  }

  private String problemLabel() {
    return ((Button) view(R.id.select_problem)).getText().toString();
  }

  @Test
  public void tappingAPartOfTheBikeTicksAndUnticksItsProblem() {
    openReportTab();
    // The first tap ticks Chain, and the problem button then shows the ticked problem's name.
    tapChain();
    assertEquals("Chain", problemLabel());

    view(R.id.select_problem).performClick();
    idle();
    AlertDialog problems = ShadowAlertDialog.getLatestAlertDialog();
    // Chain is item 1 of the problem list; item 0 stays unticked.
    assertTrue(problems.getListView().isItemChecked(1));
    assertFalse(problems.getListView().isItemChecked(0));
    problems.dismiss();

    // A second tap on the same part unticks it, which brings back the default label.
    tapChain();
    assertEquals(activity.getString(R.string.select_error_label), problemLabel());
    // A finger lifted outside the picture ticks nothing.
    view(R.id.bike_image_default).dispatchTouchEvent(
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -5, 140, 0));
    assertEquals(activity.getString(R.string.select_error_label), problemLabel());
  }

  @Test
  public void aFullReportReachesTheServerAndItsOkResetsTheForm() {
    openReportTab();
    tapChain();
    // No station is picked, so the report goes out with the first station loaded,
    // Centralstationen.
    chooseLock(2);
    ((EditText) view(R.id.service_other_info_text)).setText("Flat");

    String printed = sendReport();
    assertTrue(printed, printed.contains(
        "service report: {problem=Chain, station=Centralstationen, lock=3, information=Flat}"));

    AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.submit_error_done_message), shadowOf(done).getMessage());
    // Confirming the done alert clears the ticked problem and the typed text.
    done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(activity.getString(R.string.select_error_label), problemLabel());
    assertEquals("", ((EditText) view(R.id.service_other_info_text)).getText().toString());
  }

  @Test
  public void aPhotoCancelledInTheCameraIsNotSentWithTheReport() {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    openReportTab();
    view(R.id.service_photo_button).performClick();
    Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    // Cancelling in the camera leaves no photo. The printed report therefore has no photo entry,
    // and no information entry since nothing was typed.
    shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);

    tapChain();
    chooseLock(0);
    String printed = sendReport();
    assertTrue(printed,
        printed.contains("service report: {problem=Chain, station=Centralstationen, lock=1}"));
  }

  @Test
  public void aReportWithoutLockNumberGetsTheMissingFieldsAlert() {
    openReportTab();
    tapChain();
    assertEquals(activity.getString(R.string.submit_error_missing_fields), submit());
  }

  @Test
  public void aReportWhenNoStationsCouldBeLoadedGetsTheMissingFieldsAlert() throws Exception {
    // Stopped while the tab opens, so no stations load and the report has no station even with a
    // problem and a lock set.
    server.stop();
    try {
      openReportTab();
    } finally {
      server.start(port);
    }
    tapChain();
    chooseLock(0);
    assertEquals(activity.getString(R.string.submit_error_missing_fields), submit());
  }

  @Test
  public void aFourthReportWithinTwoHoursGetsTheLimitAlert() {
    openReportTab();
    // Three reports, the last one an hour ago (3600 * 1000 ms). That is inside the two-hour
    // window, so the next report is refused.
    activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        .edit()
        .putInt(activity.getString(R.string.preference_number_of_reports_key), 3)
        .putLong(activity.getString(R.string.preference_last_report_time_key),
            System.currentTimeMillis() - 3600 * 1000)
        .commit();
    tapChain();
    chooseLock(0);
    assertEquals(activity.getString(R.string.reports_number_exceeded_title), submit());
  }

  @Test
  public void aRefusedReportShowsTheNoDataToast() throws Exception {
    openReportTab();
    tapChain();
    chooseLock(0);
    // Stopped after the form is filled, so only the send fails.
    server.stop();
    try {
      view(R.id.submit_report_button).performClick();
      waitUntil(() -> ShadowToast.getLatestToast() != null);
    } finally {
      server.start(port);
    }
    assertEquals(activity.getString(R.string.errMsgNoData), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void thePhotoButtonShowsOnlyWhereTheDeviceHasACameraAndNeedsAnSdCard() {
    openReportTab();
    // Robolectric reports no camera by default, so the button is hidden.
    assertEquals(View.GONE, view(R.id.service_photo_button).getVisibility());

    // Leaving the tab and coming back rebuilds the Report view, which reads the camera feature
    // again.
    selectTab(3);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    selectTab(2);
    assertEquals(View.VISIBLE, view(R.id.service_photo_button).getVisibility());
    // With a camera present but no storage mounted, tapping the button asks for an SD card instead
    // of opening the camera.
    view(R.id.service_photo_button).performClick();
    assertEquals(activity.getString(R.string.insert_sd_card), ShadowToast.getTextOfLatestToast());
  }
}

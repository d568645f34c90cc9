/*
 * Checks MyModule's fileUpload end to end under Robolectric, with Host answering for the runtime
 * and the phone and a MockWebServer standing in for the upload endpoint. Each test drives the same
 * chain (permission request, picker, then a multipart upload) and asserts on what the module asked
 * for, on the select and upload payloads, and on the request the server recorded. Tests that grant
 * storage through the shadow application beforehand skip the permission step and go straight to
 * the picker.
 */
package com.example.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyModuleTest {
  /**
   * These are the two permissions the module is expected to request, in this order; comparing with
   * asList makes the order matter.
   */
  private static final String[] STORAGE = {
          "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();
  private final MockWebServer server = new MockWebServer();
  private Host host;
  private File text;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    // a.txt holds the five bytes of "hello", which is why its size reads "5" and its
    // Content-Length is 5 below.
    text = folder.newFile("a.txt");
    Files.write(text.toPath(), "hello".getBytes());
  }

  @After
  public void tearDown() throws Exception {
    server.shutdown();
  }

  /**
   * Reads the entry at index from the payload's data.fileData array, where both the select and the
   * upload payloads list the files.
   */
  private static JSONObject file(JSONObject payload, int index) {
    return payload.getJSONObject("data").getJSONArray("fileData").getJSONObject(index);
  }

  @Test
  public void picksFilesAfterPermissionAndUploadsThem() throws Exception {
    File image = folder.newFile("b.png");
    Files.write(image.toPath(), new byte[] {1, 2, 3});
    // One queued answer serves exactly one request, and its JSON body is what the upload payload's
    // response is checked against.
    server.enqueue(new MockResponse().setBody("{\"code\":200,\"msg\":\"ok\"}"));

    host.fileUpload(server.url("/upload").toString(), "t0k", Collections.singletonMap("project", "p1"));
    ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
    assertEquals(1002, request.requestCode);
    assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
    host.answerPermissions(true);
    // With two files, pick hands them over as ClipData in this order, and indexes 0 and 1 below
    // follow that order.
    host.pick(text, image);
    JSONObject upload = host.awaitUpload();

    JSONObject select = host.selected.get(0);
    assertEquals(true, select.getBoolean("success"));
    assertEquals(Host.uri(text).toString(), file(select, 0).getString("url"));
    assertEquals("a.txt", file(select, 0).getString("name"));
    assertEquals("text/plain", file(select, 0).getString("type"));
    assertEquals("5", file(select, 0).getString("size"));
    assertEquals("image/png", file(select, 1).getString("type"));

    // takeRequest blocks until the server has received a request; the upload has already finished
    // here, so it returns at once.
    RecordedRequest sent = server.takeRequest();
    assertEquals("t0k", sent.getHeader("token"));
    assertEquals("1", sent.getHeader("Sysmold"));
    assertEquals("1", sent.getHeader("identity"));
    String body = sent.getBody().readUtf8();
    // Each file part is named "file" and must carry its filename, type and length in exactly this
    // order and CRLF layout.
    assertTrue(body, body.contains("name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello"));
    assertTrue(body, body.contains("name=\"file\"; filename=\"b.png\"\r\nContent-Type: image/png\r\nContent-Length: 3"));
    // Form fields also travel as parts, with a Content-Length but no Content-Type line.
    assertTrue(body, body.contains("name=\"project\"\r\nContent-Length: 2\r\n\r\np1"));

    assertEquals(true, upload.getBoolean("success"));
    JSONObject data = upload.getJSONObject("data");
    assertEquals("success", data.getString("uploadStatus"));
    assertEquals(200, data.getIntValue("statusCode"));
    assertEquals("ok", data.getJSONObject("response").getString("msg"));
    assertEquals("b.png", data.getJSONArray("fileData").getJSONObject(1).getString("name"));
  }

  @Test
  public void deniedPermissionFailsTheSelectAndOffersSettings() {
    // A null fields map must be accepted; once the request is denied, nothing is picked or
    // uploaded.
    host.fileUpload("http://127.0.0.1/upload", "t0k", null);
    host.answerPermissions(false);

    assertEquals(false, host.selected.get(0).getBoolean("success"));
    assertEquals("Storage permission denied", host.selected.get(0).getString("message"));
    // Clicking the dialog's positive button and then idling the looper so the click's work runs
    // should open this app's details page in Settings.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:" + host.activity.getPackageName(), settings.getDataString());
    assertTrue(host.uploaded.isEmpty());
  }

  @Test
  public void opensThePickerOnlyWithAnActivityAndACancelCallsNothing() {
    // The permission is granted up front, so fileUpload skips the request and opens the picker at
    // once.
    shadowOf(host.activity.getApplication()).grantPermissions(STORAGE);
    host.fileUpload("http://127.0.0.1/upload", "t0k", null);
    ShadowActivity.IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
    assertEquals("*/*", picker.intent.getType());
    assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
    assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    // A cancelled picker must call neither callback; this is checked together with the second call
    // at the end.
    host.module.onActivityResult(picker.requestCode, Activity.RESULT_CANCELED, new Intent());

    // With only an Application context, the module must not start the picker at all.
    host.module.mUniSDKInstance = new UniSDKInstance(host.activity.getApplication());
    host.fileUpload("http://127.0.0.1/upload", "t0k", null);
    assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    assertTrue(host.selected.isEmpty() && host.uploaded.isEmpty());
  }

  @Test
  public void oneFileComesFromGetDataAndANon2xxAnswerFails() throws Exception {
    shadowOf(host.activity.getApplication()).grantPermissions(STORAGE);
    // A 500 with a JSON body still fails, so success follows the status code and not whether the
    // body parses.
    server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"code\":500}"));
    host.fileUpload(server.url("/upload").toString(), "t0k", null);
    host.pick(text);
    JSONObject upload = host.awaitUpload();

    assertEquals("a.txt", file(host.selected.get(0), 0).getString("name"));
    assertEquals("5", file(host.selected.get(0), 0).getString("size"));
    assertEquals(false, upload.getBoolean("success"));
    assertEquals("failed", upload.getJSONObject("data").getString("uploadStatus"));
    assertEquals(500, upload.getJSONObject("data").getIntValue("statusCode"));
  }

  @Test
  public void aBodyThatIsNotJsonFailsTheUpload() throws Exception {
    shadowOf(host.activity.getApplication()).grantPermissions(STORAGE);
    // An HTML body that is not JSON fails with this message, even though a response came back.
    server.enqueue(new MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"));
    host.fileUpload(server.url("/upload").toString(), "t0k", null);
    host.pick(text);
    JSONObject upload = host.awaitUpload();

    assertEquals(false, upload.getBoolean("success"));
    assertEquals("Failed to process upload response", upload.getString("message"));
  }

  @Test
  public void anUnreachableServerGivesUploadFailedWithTheError() throws Exception {
    // The URL is taken before shutdown, so it points at a port nobody listens on and the
    // connection fails.
    String url = server.url("/upload").toString();
    server.shutdown();
    shadowOf(host.activity.getApplication()).grantPermissions(STORAGE);
    host.fileUpload(url, "t0k", null);
    host.pick(text);
    JSONObject upload = host.awaitUpload();

    assertEquals(false, upload.getBoolean("success"));
    assertEquals("failed", upload.getJSONObject("data").getString("uploadStatus"));
    assertTrue(upload.getJSONObject("data").getString("error").contains("Failed to connect"));
  }
}

package com.example.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does the uni-app runtime's and the phone's part for MyModule under Robolectric: joins the module
 * to an Activity, records both callbacks' payloads, answers the permission request and the picker,
 * and serves the picked files through {@link Files}.
 */
public class Host {
  /**
   * The provider registration in the constructor and uri() must use the same authority, or the
   * module's content resolver cannot reach Files.
   */
  static final String AUTHORITY = "files";

  /**
   * setup() takes the Activity through create, start and resume, so the shadows can record the
   * permission request and the started picker.
   */
  final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  final MyModule module = new MyModule();
  final List<JSONObject> selected = new ArrayList<>();
  final List<JSONObject> uploaded = new ArrayList<>();

  Host() {
    module.mUniSDKInstance = new UniSDKInstance(activity);
    Robolectric.setupContentProvider(Files.class, AUTHORITY);
  }

  void fileUpload(String url, String token, Map<String, String> fields) {
    module.fileUpload(data -> selected.add((JSONObject) data), data -> uploaded.add((JSONObject) data), url, token, fields);
  }

  /** Answers the module's permission request as the user would, and forwards it as the runtime does. */
  void answerPermissions(boolean granted) {
    // This is the most recent request; if it is called before the module has asked, request is
    // null and the next line throws.
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (granted) {
      // Granting on the shadow application as well makes later permission checks agree with the
      // results passed on.
      shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
    }
    module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
  }

  /** Answers the picker the module started with the given files, as content:// URIs of {@link Files}. */
  void pick(File... files) {
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    Intent result = new Intent();
    // One file goes in getData and several go in ClipData, the two shapes a multi-select picker
    // returns; an empty array fails on files[0].
    if (files.length == 1) {
      result.setData(uri(files[0]));
    } else {
      ClipData clip = ClipData.newRawUri(null, uri(files[0]));
      for (int i = 1; i < files.length; i++) {
        clip.addItem(new ClipData.Item(uri(files[i])));
      }
      result.setClipData(clip);
    }
    module.onActivityResult(picker.requestCode, Activity.RESULT_OK, result);
  }

  static Uri uri(File file) {
    return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
  }

  /** Idles the main looper, where the module posts the upload result, until it has come. */
  JSONObject awaitUpload() throws InterruptedException {
    // Each round runs what has been posted to the main looper, then sleeps 10 ms; 3000 rounds cap
    // the wait at about 30 s.
    for (int i = 0; i < 3000 && uploaded.isEmpty(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    if (uploaded.isEmpty()) {
      throw new AssertionError("the upload callback was not called within 30 s");
    }
    return uploaded.get(0);
  }

  /** Stands in for the phone's document provider: serves the files whose paths the URIs carry. */
  public static class Files extends ContentProvider {
    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      File file = new File(uri.getPath());
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      // Every query gets this one row whatever the projection asks for, and that is where the
      // select payload's name and size come from; a missing file gives size 0, as File.length
      // does.
      cursor.addRow(new Object[] {file.getName(), file.length()});
      return cursor;
    }

    @Override
    public String getType(Uri uri) {
      // The type is guessed from the extension: a.txt gives text/plain and b.png gives image/png.
      String type = URLConnection.guessContentTypeFromName(uri.getPath());
      return type != null ? type : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // The file is opened read-only whatever mode is asked; a missing file throws
      // FileNotFoundException.
      return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException();
    }
  }
}

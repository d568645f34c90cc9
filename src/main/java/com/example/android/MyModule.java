/*
 * Lets a script caller pick one or more files through the system document picker and send them all
 * in one multipart POST. fileUpload stores the URL, token, extra form fields and two callbacks in
 * fields. It then either opens the picker or asks for storage permission, and
 * onRequestPermissionsResult opens the picker once every requested permission is granted.
 * onActivityResult reads each chosen URI's name, size and MIME type into selectedFiles, starts the
 * upload, then reports the selection through the select callback. uploadFile reads each file fully
 * into memory, sends the request asynchronously and reports through the upload callback on the UI
 * thread.
 */
package com.example.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Holds the state of one pick-and-upload cycle in fields, so a second fileUpload call before the
 * first finishes replaces the settings and callbacks that the pending results will use.
 */
public class MyModule extends UniModule {

  public static String TAG = "com.example.android.MyModule";
  private static final int FILE_SELECT_CODE = 0;
  /**
   * Passed to startActivityForResult; onActivityResult ignores results carrying any other code.
   */
  private static final int REQUEST_CODE_FILE = 1;
  private static final String[] PERMISSIONS = {
          "android.permission.READ_EXTERNAL_STORAGE",
          "android.permission.WRITE_EXTERNAL_STORAGE"
  };
  private String uploadUrl; // 使用成员变量存储uploadUrl
  private String token;
  private Map<String, String> data; // 上传加的参数
  /**
   * One map per chosen file, with keys url, name, type and size, all stored as strings;
   * onActivityResult fills it, uploadFile reads it, and both result objects return it.
   */
  private List<Map<String, String>> selectedFiles = new ArrayList<>();
  private static final int PERMISSION_REQUEST_CODE = 1002; // 不同的请求码

  private UniJSCallback mSelectCallback;  // 用于文件选择结果的回调
  private UniJSCallback mUploadCallback;  // 用于上传结果的回调

  @UniJSMethod(uiThread = true)
  public void fileUpload(UniJSCallback selectCallback, UniJSCallback uploadCallback, String uploadUrl, String token, Map<String, String> data) {
    // Cleared first so files from an earlier call are not uploaded again.
    selectedFiles.clear();
    // When the context is not an Activity, nothing is stored and neither callback is ever invoked.
    if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
      this.token = token;
      this.data = data; // 上传加的参数
      this.uploadUrl = uploadUrl; // 保存uploadUrl到成员变量
      this.mSelectCallback = selectCallback;  // 保存文件选择的回调
      this.mUploadCallback = uploadCallback;  // 保存上传的回调

      Activity activity = (Activity) mUniSDKInstance.getContext();

      // 检查权限
      if (checkPermissions(activity)) {
        // 已经有权限，打开文件选择器
        startFilePicker(activity);
      } else {
        // 请求权限
        requestPermissions(activity);
      }
    }
  }

  // 检查权限
  private boolean checkPermissions(Activity activity) {
    // Below API 23 permissions are granted at install time, so the check returns true without
    // asking.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      for (String permission : PERMISSIONS) {
        // Returns false as soon as either permission is missing, which sends fileUpload down the
        // request path.
        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
          return false;
        }
      }
    }
    return true;
  }

  // 请求权限
  private void requestPermissions(Activity activity) {
    // Below API 23 no request is made, but checkPermissions has already returned true there, so
    // this call only happens on API 23 and above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      activity.requestPermissions(PERMISSIONS, PERMISSION_REQUEST_CODE);
    }
  }

  // 打开文件选择器
  private void startFilePicker(Activity activity) {
    try {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("*/*");
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); // 允许多选

      // The chosen URIs arrive in onActivityResult under REQUEST_CODE_FILE.
      activity.startActivityForResult(intent, REQUEST_CODE_FILE);
    } catch (Exception ex) {
      Log.e(TAG, ex.toString());

      // A launch failure goes only to the select callback; the upload callback is not invoked.
      returnSelectResult(false, null, "Failed to launch file picker: " + ex.getMessage());

    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == PERMISSION_REQUEST_CODE) {
      // With an empty grantResults array the loop does not run, so allGranted stays true and the
      // picker opens.
      boolean allGranted = true;

      // 检查权限请求结果
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          allGranted = false;
          break;
        }
      }

      Activity activity = (Activity) mUniSDKInstance.getContext();

      if (allGranted) {
        // 权限获取成功，打开文件选择器
        startFilePicker(activity);
      } else {
        // The denial is reported to the select callback before any dialog is shown.
        returnSelectResult(false, null, "Storage permission denied");

        // 检查是否应该显示权限说明
        boolean showRationale = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          for (String permission : permissions) {
            // showRationale becomes true as soon as any permission returns false from
            // shouldShowRequestPermissionRationale.
            if (!activity.shouldShowRequestPermissionRationale(permission)) {
              showRationale = true;
              break;
            }
          }
        }

        if (showRationale) {
          // 显示权限说明对话框
          new AlertDialog.Builder(activity)
                  .setTitle("权限请求")
                  .setMessage("生态监测需要存储权限才能选择文件，请在设置中开启权限")
                  .setPositiveButton("去设置", (dialog, which) -> {
                    // 跳转到应用设置页面
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package URI selects this app's own details page in system settings.
                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);

                  })
                  .setNegativeButton("取消", null)
                  .show();
        }
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled picker or a null intent produces no callback at all.
    if (requestCode == REQUEST_CODE_FILE && resultCode == Activity.RESULT_OK) {
      if (data != null) {
        Activity activity = (Activity) mUniSDKInstance.getContext();

        // 检查是否有多选文件
        ClipData clipData = data.getClipData();
        Log.d(TAG, "***************************************onActivityResult: " + clipData);
        if (clipData != null) {
          // 多选文件处理
          for (int i = 0; i < clipData.getItemCount(); i++) {
            ContentResolver contentResolver = activity.getContentResolver();
            Map<String, String> fileData = new HashMap<String, String>();
            Uri uri = clipData.getItemAt(i).getUri();
            Log.d(TAG, "onActivityResult: " + uri);
            fileData.put("url", String.valueOf(uri));
            // A file whose metadata lookup throws is left out of selectedFiles, so the count can
            // be lower than the number of files picked.
            try {
              String fileName = getFileName(uri, contentResolver);
              long fileSize = getFileSize(uri, contentResolver);
              String fileType = getMimeType(uri, contentResolver);
              fileData.put("name", fileName);
              fileData.put("type", fileType);
              fileData.put("size", String.valueOf(fileSize));
              selectedFiles.add(fileData);
            } catch (Exception ex) {
              // 忽略错误，继续处理下一个文件
            }
          }
          // 上传文件
          uploadFile(selectedFiles, uploadUrl);
        } else {
          Map<String, String> fileData = new HashMap<String, String>();
          ContentResolver contentResolver = activity.getContentResolver();
          // Unlike in the multi-select loop, a failure here is not caught and propagates out of
          // onActivityResult.
          Uri uri = data.getData();
          String fileName = getFileName(uri, contentResolver);
          long fileSize = getFileSize(uri, contentResolver);
          String fileType = getMimeType(uri, contentResolver);
          fileData.put("url", String.valueOf(uri));
          fileData.put("name", fileName);
          fileData.put("type", fileType);
          fileData.put("size", String.valueOf(fileSize));
          selectedFiles.add(fileData);
          // uploadFile only enqueues the request, so the select callback below fires before the
          // upload result arrives.
          uploadFile(selectedFiles, uploadUrl);
        }

        // 创建返回结果
        JSONObject resultJson = new JSONObject();
        // The same list object is also placed in the upload result by onResponse.
        resultJson.put("fileData", selectedFiles);
        returnSelectResult(true, resultJson, "File selected successfully");
      }
    }
  }

  private String getFileName(Uri uri, ContentResolver contentResolver) {
    String result = null;
    // Only content URIs are queried for DISPLAY_NAME; other schemes fall through to the path.
    if (uri.getScheme().equals("content")) {
      Cursor cursor = contentResolver.query(uri, null, null, null, null);
      try {
        if (cursor != null && cursor.moveToFirst()) {
          result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    // The fallback keeps the last path segment, for example /storage/docs/report.pdf gives
    // report.pdf; a path with no slash is used whole.
    if (result == null) {
      result = uri.getPath();
      int cut = result.lastIndexOf('/');
      if (cut != -1) {
        result = result.substring(cut + 1);
      }
    }
    return result;
  }

  private long getFileSize(Uri uri, ContentResolver contentResolver) {
    // Stays 0 when the provider returns no row or reports SIZE as null.
    long size = 0;
    Cursor cursor = contentResolver.query(uri, null, null, null, null);
    try {
      if (cursor != null && cursor.moveToFirst()) {
        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
        if (!cursor.isNull(sizeIndex)) {
          size = cursor.getLong(sizeIndex);
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return size;
  }

  /**
   * May return null; uploadFile handles that by passing no MediaType.
   */
  private String getMimeType(Uri uri, ContentResolver contentResolver) {
    return contentResolver.getType(uri);
  }

  // 文件上传逻辑
  private void uploadFile(List<Map<String, String>> selectedFiles, String uploadUrl) {
    Activity activity = (Activity) mUniSDKInstance.getContext();
    ContentResolver contentResolver = activity.getContentResolver();

    // A new client is built for each upload, with a 600-second connect timeout and 60 seconds each
    // for write and read.
    try {
      // 创建OkHttpClient实例
      OkHttpClient client = new OkHttpClient.Builder()
              .connectTimeout(60 * 10, TimeUnit.SECONDS)
              .writeTimeout(60, TimeUnit.SECONDS)
              .readTimeout(60, TimeUnit.SECONDS)
              .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                  // Passes every request through unchanged.
                  return chain.proceed(chain.request());
                }
              })
              .build();

      // 准备文件数据
      MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
      // Each file becomes a part named file, so the server receives them as repeated fields in
      // picker order.
      for (int i = 0; i < selectedFiles.size(); i++) {

        // 读取文件内容
        try (InputStream inputStream = contentResolver.openInputStream(Uri.parse(selectedFiles.get(i).get("url")))) {
          // The whole file is held in memory before the part is built.
          byte[] fileData = readBytes(inputStream); // 辅助函数从InputStream读取数据

          //创建RequestBody
          String type = selectedFiles.get(i).get("type");
          // MediaType.parse returns null for an unparsable string, so in either null case the part
          // is sent without a Content-Type.
          RequestBody requestBody = RequestBody.create(type == null ? null : MediaType.parse(type), fileData);
          builder.addFormDataPart("file", selectedFiles.get(i).get("name"), requestBody);
          Log.d(TAG, "********************参数*************************" + selectedFiles.get(i).get("url") + "；" + uploadUrl);
        }
      }
      // 上传加的参数
      if (data != null) {
        // Extra fields are appended after all file parts as plain text form fields.
        for (String key : data.keySet()) {
          builder.addFormDataPart(key, data.get(key));
        }
      }

      Log.d(TAG, "*********************请求体builder: " + data);

      // A null token or URL makes this builder throw, and the outer catch reports it through the
      // upload callback.
      Request request = new Request.Builder()
              .url(uploadUrl)
              .addHeader("Sysmold", "1")
              .addHeader("identity", "1")
              .addHeader("token", token)
              .post(builder.build())
              .build();
      Log.d(TAG, "*********************请求体: " + request);
      // 调试信息：输出Multipart的各个部分
      Log.d(TAG, "Multipart参数数量：" + builder.build().parts());

      // 发送请求并处理响应
      client.newCall(request).enqueue(new Callback() {
        // Network failures arrive on an OkHttp thread, so the result is posted to the UI thread
        // before the callback runs.
        @Override
        public void onFailure(Call call, IOException e) {
          // 上传失败
          activity.runOnUiThread(() -> {
            try {
              JSONObject result = new JSONObject();
              result.put("uploadStatus", "failed");
              result.put("error", e.getMessage());
              result.put("uploadResult", result);

              returnUploadResult(false, result, "Upload failed");
            } catch (JSONException ex) {
              ex.printStackTrace();
              returnUploadResult(false, null, "Upload failed: " + e.getMessage());
            }
          });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          // 收到服务器响应
          String body = response.body().string();
          // The body is read and parsed on the network thread because string() blocks; only the
          // callback runs on the UI thread.
          JSONObject responseJson = JSON.isValidObject(body) ? JSON.parseObject(body) : null;
          activity.runOnUiThread(() -> {
            try {
              // An empty body or one that is not a JSON object, such as an error page, fails here.
              if (responseJson == null) {
                throw new JSONException("Response is not a JSON object: " + body);
              }
              JSONObject result = new JSONObject();
              // uploadStatus follows the HTTP status, with 2xx meaning success, while statusCode
              // carries the server's own code field, which getIntValue gives as 0 when absent.
              result.put("uploadStatus", response.isSuccessful() ? "success" : "failed");
              result.put("statusCode", responseJson.getIntValue("code"));
              result.put("response", responseJson); // 存储解析后的JSON对象
              result.put("uploadResult", result);
              result.put("fileData", selectedFiles);
              returnUploadResult(response.isSuccessful(), result, "Upload failed");
              Log.d(TAG, "#############################onResponse: " + result);
            } catch (JSONException e) {
              e.printStackTrace();
              returnUploadResult(false, null, "Failed to process upload response");
            }
          });
        }
      });

    } catch (Exception ex) {

      // Reached for errors before the request is enqueued, such as a file that cannot be opened;
      // in that case no request is sent.
      returnUploadResult(false, null, "Upload error: " + ex.getMessage());
    }
  }

  // 辅助函数，读取InputStream到byte数组
  private byte[] readBytes(InputStream inputStream) throws IOException {
    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];

    int len;
    // Copies in 1 KB chunks until read returns -1; the caller's try-with-resources closes the
    // stream.
    while ((len = inputStream.read(buffer)) != -1) {
      byteBuffer.write(buffer, 0, len);
    }
    return byteBuffer.toByteArray();
  }

  // 返回文件选择结果
  private void returnSelectResult(boolean success, JSONObject data, String message) {
    // With no stored callback the result is dropped.
    if (mSelectCallback != null) {
      JSONObject resultObj = new JSONObject();
      try {
        resultObj.put("success", success);

        // When there is no data, the key is left out rather than set to null.
        if (data != null) {
          resultObj.put("data", data);
        }
        resultObj.put("message", message);

        mSelectCallback.invoke(resultObj);
      } catch (JSONException ex) {
        ex.printStackTrace();
      }
    }
  }

  // 返回上传结果
  private void returnUploadResult(boolean success, JSONObject data, String message) {
    // Mirrors returnSelectResult for the upload callback; onFailure and onResponse call it on the
    // UI thread, and the outer catch calls it on the caller's thread.
    if (mUploadCallback != null) {
      JSONObject resultObj = new JSONObject();
      try {
        resultObj.put("success", success);
        if (data != null) {
          resultObj.put("data", data);
        }

        resultObj.put("message", message);
        mUploadCallback.invoke(resultObj);
      } catch (JSONException ex) {
        ex.printStackTrace();
      }
    }
  }
}

/*
 * Runs one real upload from system properties: it builds the form fields and files, starts
 * fileUpload through Host, grants the permission, answers the picker with the files and prints
 * both callback payloads.
 */
package com.example.android;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: a uni-app page's fileUpload call, run under Robolectric with {@link Host} doing the
 * runtime's and the phone's part. Settings: upload.url, upload.token, upload.files (paths, comma
 * separated) and upload.fields (name=value, comma separated). The README has the command.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUploadExample {
  @Test
  public void run() throws Exception {
    Map<String, String> fields = new LinkedHashMap<>();
    // Entries without '=' are skipped, and only the first '=' splits, so "a=b=c" gives name a and
    // value "b=c"; with the property unset, the split yields one empty entry, which is skipped
    // too.
    for (String field : System.getProperty("upload.fields", "").split(",")) {
      if (field.contains("=")) {
        fields.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
      }
    }
    // upload.files has no default, so leaving it unset throws a NullPointerException here.
    File[] files = Arrays.stream(System.getProperty("upload.files").split(",")).map(File::new).toArray(File[]::new);

    Host host = new Host();
    host.fileUpload(System.getProperty("upload.url"), System.getProperty("upload.token", ""), fields);
    host.answerPermissions(true);
    host.pick(files);
    System.out.println("select callback: " + JSON.toJSONString(host.selected.get(0)));
    System.out.println("upload callback: " + JSON.toJSONString(host.awaitUpload()));
  }
}

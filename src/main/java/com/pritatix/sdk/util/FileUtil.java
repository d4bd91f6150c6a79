package com.pritatix.sdk.util;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small text files of the SDK (the guest file, the privacy-agreement record) and asset text.
 * The files live in one folder: "pritatix" under the app's files dir once init(Context) has run
 * (PritatixSDK.init calls it), else "pritatix" under the external storage dir.
 */
public class FileUtil {

    private static final String FOLDER = "pritatix";
    private static File sDir;

    /** Keeps the SDK's file folder inside the app's files dir. */
    public static void init(Context context) {
        sDir = new File(context.getApplicationContext().getFilesDir(), FOLDER);
    }

    private static File dir() {
        File dir = sDir != null ? sDir : new File(Environment.getExternalStorageDirectory(), FOLDER);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** Writes data (UTF-8) to the named file, replacing it; false on failure. */
    public static boolean savePritatixData(String data, String fileName) {
        try (FileOutputStream os = new FileOutputStream(new File(dir(), fileName))) {
            os.write((data == null ? "" : data).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "save " + fileName + " failed: " + e);
            return false;
        }
    }

    /** Text of the named file, or null when it does not exist or cannot be read. */
    public static String loadPritatixData(String fileName) {
        File file = new File(dir(), fileName);
        if (!file.isFile()) {
            return null;
        }
        try {
            return readAssetsTxt(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean deletePritatixFile(String fileName) {
        File file = new File(dir(), fileName);
        return !file.exists() || file.delete();
    }

    /** Reads the whole stream as UTF-8 text and closes it. */
    public static String readAssetsTxt(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            is.close();
        }
    }

    /** Text of the named file in assets, or null when it cannot be read. */
    public static String readJsonFile(String name, Context context) {
        try {
            return readAssetsTxt(context.getAssets().open(name));
        } catch (IOException e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "read assets/" + name + " failed: " + e);
            return null;
        }
    }
}

/*
 * Static helpers for downloaded files: the directory they go in, a name cut from a URL, and a
 * system intent or icon for a file at a given path.
 */
package com.mironix.browser.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;

public class Util {

    // 下载文件存放的目录，调用处直接拼接文件名
    public static final String DOWNLOAD_PATH =
            Environment.getExternalStorageDirectory().getPath() + "/download/";

    public static String getNameFromUrl(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Lets the system open the file, or install it when it is an apk.
     */
    public static void openFile(Context context, String path) {
        // With no dot in the path, lastIndexOf gives -1, so the whole path is treated as the
        // extension.
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        String type = ext.equals("apk") ? "application/vnd.android.package-archive"
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The context need not be an activity, and starting an activity from any other context
        // needs the new-task flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(path)), type == null ? "*/*" : type);
        context.startActivity(intent);
    }

    /**
     * The icon of an apk file, or null when the file is no apk.
     */
    public static Drawable getAppIcon(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null) {
            return null;
        }
        ApplicationInfo appInfo = info.applicationInfo;
        // Archive info read from an uninstalled file has no source paths, so they are pointed at
        // the file before its icon can load.
        appInfo.sourceDir = path;
        appInfo.publicSourceDir = path;
        return appInfo.loadIcon(pm);
    }
}

package com.rallavio.lagu.dj.nofin.asia.remix.mantap;

import android.os.Environment;

/**
 * Downloads and deletes write and remove files in external storage, so they are allowed only
 * while it is mounted for writing.
 */
public class DownloadPolicy {
    static boolean isAllowed() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it is refused too.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

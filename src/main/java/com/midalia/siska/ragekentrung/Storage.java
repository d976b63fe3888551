package com.midalia.siska.ragekentrung;

import android.os.Environment;

final class Storage {
    /**
     * True when external storage is mounted and writable.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

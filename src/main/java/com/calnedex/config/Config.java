/*
 * Holds app-wide static values: a fixed payload string and one storage-write permission name.
 */
package com.calnedex.config;

import android.Manifest;

public class Config {

    public static String payload = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";

    public final static String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE};
}

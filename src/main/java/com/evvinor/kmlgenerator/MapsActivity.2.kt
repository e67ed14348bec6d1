package com.evvinor.kmlgenerator

import android.Manifest

const val CREATE_FILE = 1
private const val REQUEST_CODE_PERMISSIONS = 10

/**
 * Both are dangerous permissions, so they must be granted at runtime.
 */
private val REQUIRED_PERMISSIONS = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.ACCESS_FINE_LOCATION
)

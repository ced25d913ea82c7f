package com.evvelin.xcertplay

import android.content.pm.PackageManager

/** Returns a predicate telling whether a package with the given name is installed. */
internal fun PackageManager.packageInstalled(): (String) -> Boolean =
    { name -> runCatching { getPackageInfo(name, 0) }.isSuccess }

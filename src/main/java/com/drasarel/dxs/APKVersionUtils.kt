package com.drasarel.dxs

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

// The installed package's version, as the manifest gives it
object APKVersionUtils {
    fun getVersionCode(context: Context): Long =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
}

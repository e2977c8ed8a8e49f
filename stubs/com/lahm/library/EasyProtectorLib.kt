// Stand-in for EasyProtector (com.lahm.library), served by no registry here: the root check only
package com.lahm.library

import android.os.Build
import java.io.File

object EasyProtectorLib {
    private val suFolders = listOf("/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/", "/su/bin/")

    // A rooted device: an su binary in a usual system folder, or a build signed with test keys
    fun checkIsRoot(): Boolean =
        Build.TAGS?.contains("test-keys") == true || suFolders.any { File(it + "su").exists() }
}

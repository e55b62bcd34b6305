/*
 * Pairs an app's numeric version code with its display name.
 */
package com.elvavia.hybridwebapp.webkit

internal class AppVersion(
    val versionCode: Int,
    val versionName: String
)

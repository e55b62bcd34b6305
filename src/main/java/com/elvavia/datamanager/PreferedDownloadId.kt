/*
 * Options for which identifier downloadDLY sends to DlyDownloader.
 */
package com.elvavia.datamanager

enum class PreferedDownloadId {
    Phenix,
    Logistic,
    LogisticDly }

package com.elvavia.documentdownloader

/**
 * Which identifier a DlyDownloader asks the service for.
 */
enum class DocumentInformationType {
    LogisticienDocument,
    PhenixIssue,
    LogisticienDlyDocument
}

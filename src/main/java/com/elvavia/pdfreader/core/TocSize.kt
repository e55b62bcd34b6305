package com.elvavia.pdfreader.core

/**
 * How large the table of contents shows (TocModel).
 */
enum class TocSize {
    SMALL, LARGE
}

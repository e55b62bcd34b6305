package com.elvavia.pdfreader.ui.delegate

/**
 * What the reader does with a link the user taps: open it itself, or nothing.
 */
enum class HandleWith {
    NOTHING, READER
}

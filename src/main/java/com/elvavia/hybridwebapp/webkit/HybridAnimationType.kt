/*
 * Lists four animation kinds: pop, push, modal and dismiss.
 */
package com.elvavia.hybridwebapp.webkit

enum class HybridAnimationType {
    POP, PUSH, MODAL, DISMISS
}

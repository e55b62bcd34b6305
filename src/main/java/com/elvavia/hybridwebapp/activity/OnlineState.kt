/*
 * Enumerates three online states: Undefined, Online and Offline, in that order.
 */
package com.elvavia.hybridwebapp.activity

enum class OnlineState { Undefined, Online, Offline }

/*
 * Kinds of bonus, whose names RemoteView matches to pick a button image.
 */
package com.elvavia.bonuskit

enum class BonusType{ PLAYAUDIO, FOLLOWTEXT, OPENLINK, PODCAST }

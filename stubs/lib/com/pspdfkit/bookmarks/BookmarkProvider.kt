// Stand-in for PSPDFKit's com.pspdfkit.bookmarks.BookmarkProvider: the reader's model only holds
// a reference to one; no bookmark is kept.
package com.pspdfkit.bookmarks

class BookmarkProvider

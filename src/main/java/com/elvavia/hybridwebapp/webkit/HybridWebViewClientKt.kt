package com.elvavia.hybridwebapp.webkit

import java.io.InputStream

/**
 * Body stream and MIME type served for an intercepted local request.
 */
data class URLResponse(val data : InputStream, val mime : String)

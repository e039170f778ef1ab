/*
 * Forwards a fetch result to Operation.receive, tagged with the URL this callback was built for.
 */
package com.velmevik.main.library.content

import java.io.InputStream

internal class IptvCatalogLoadCallback(
    private val operation: IptvCatalogLoader.Operation,
    private val url: String,
) : (InputStream?, Exception?) -> Unit {
    override fun invoke(inputStream: InputStream?, error: Exception?) {
        operation.receive(url, inputStream, error)
    }
}

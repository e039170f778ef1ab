/*
 * Fetches the URL's stream through the project's server manager with the application context. It
 * drops the callback's first argument and passes only stream and error to done.
 */
package com.velmevik.main.library.content

import com.velmevik.IPTVApplication
import com.velmevik.main.Project
import java.io.InputStream

internal object IptvCatalogStreamFetcher : (String, (InputStream?, Exception?) -> Unit) -> Unit {
    override fun invoke(
        url: String,
        done: (InputStream?, Exception?) -> Unit,
    ) {
        Project.getProject().serverManager.fetchInputStreamByURL(
            IPTVApplication.getAppContext(),
            url,
        ) { _, inputStream, error -> done(inputStream, error) }
    }
}

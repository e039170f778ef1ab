/*
 * Diagnostics event sink that discards every event it receives.
 */
package com.velmevik.main.library.content

internal object NoEventSink : (IptvCatalogDiagnostics.Event) -> Unit {
    override fun invoke(event: IptvCatalogDiagnostics.Event) = Unit
}

/*
 * Exposes an identity and catalog key for catalog-backed items.
 */
package com.velmevik.main.library.content

internal interface NestedCatalogFilmIdentity {
    val nestedIdentity: String
    val nestedCatalogKey: String
}

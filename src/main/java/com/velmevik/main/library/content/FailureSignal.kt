package com.velmevik.main.library.content

import org.xml.sax.SAXException

/** Aborts the SAX parse, carrying the failure that caused it. */
internal class FailureSignal(val failure: IptvXmlCatalog.Failure) : SAXException(failure.reason.name)

// Starts the provider stand-in as a test run starts (surefire's "listener" property), before any
// Robolectric sandbox: Conscrypt, first among the JVM's security providers there, keeps the trust
// it reads first for the whole JVM, so the stand-in's settings must be in place by then.
package com.velmevik.stubs.provider;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public final class ProviderListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        Provider.start();
    }
}

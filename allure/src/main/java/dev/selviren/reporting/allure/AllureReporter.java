/*
 * Adapts the reporter SPI to Allure so that only attachments reach Allure, through a lifecycle
 * held per thread, while every test and step status call does nothing. After construction, init
 * must be called to pass the extension context and the "allure." config prefix to the base class.
 * The optional callback is stored for cleanup.
 */
package dev.selviren.reporting.allure;

import dev.selviren.reporting.spi.AbstractReporterSPI;

import io.qameta.allure.Allure;
import io.qameta.allure.AllureLifecycle;

import java.io.InputStream;

import org.junit.jupiter.api.extension.ExtensionContext;

public class AllureReporter extends AbstractReporterSPI {
    public static final String CONFIG_PREFIX = "allure.";
    private Runnable cleanupCallback;

    /**
     * Each thread gets its lifecycle from Allure.getLifecycle() on first access; a thread started
     * after its parent has read the value inherits the same lifecycle.
     */
    private static InheritableThreadLocal<AllureLifecycle> lifecycle = new InheritableThreadLocal<AllureLifecycle>() {
        @Override
        protected AllureLifecycle initialValue() {
            return Allure.getLifecycle();
        }
    };

    public static AllureLifecycle getLifecycle() {
        return lifecycle.get();
    }

    public AllureReporter() {
    }

    public AllureReporter(Runnable cleanupCallback) {
        this.cleanupCallback = cleanupCallback;
    }

    /**
     * Returns this, so construction and init can be chained in one expression as the service does.
     */
    protected AllureReporter init(ExtensionContext extensionContext) {
        super.init(extensionContext, CONFIG_PREFIX);
        return this;
    }

    /**
     * The no-argument constructor leaves the callback null, so nothing runs in that case.
     */
    private void cleanup() {
        if (cleanupCallback != null) {
            cleanupCallback.run();
        }
    }

    @Override
    public boolean markTestAsStarted() {
        // Always reports the start as accepted, although nothing is sent to Allure.
        return true;
    }

    @Override
    public void markTestAsPassed() {
        //no-op - nothing to tell
    }

    @Override
    public void markTestAsFailed() {
        //no-op - nothing to tell
    }

    @Override
    public void markStepAsStarted(int step) {
        //no-op - nothing to tell
    }

    @Override
    public void markStepAsSkipped(int step) {
        //no-op - nothing to tell
    }

    @Override
    public void markStepAsPassed(int step) {
        //no-op - nothing to tell
    }

    @Override
    public void markStepAsFailed(int step) {
        //no-op - nothing to tell
    }

    @Override
    public void addComment(String comment, Integer step) {
        //no-op - nothing to tell
    }

    @Override
    public void addThrowable(Throwable throwable, Integer step) {
        //no-op - nothing to tell
    }

    @Override
    public void attach(String name, String fileExtension, String type, InputStream stream, Integer step) {
        // Allure takes type before fileExtension, the reverse of this method's parameter order;
        // step is ignored, so the attachment goes to whatever is current in the lifecycle.
        getLifecycle().addAttachment(name, type, fileExtension, stream);
    }
}

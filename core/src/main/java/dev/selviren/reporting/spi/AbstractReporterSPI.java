/*
 * Base for reporters that read their settings under a key prefix, log through SLF4J, and report to
 * the first test case named in the test method's ReportTo annotations. Subclasses call the
 * protected init before use; until then config and testcaseKey are null.
 */
package dev.selviren.reporting.spi;

import dev.selviren.config.Config;
import dev.selviren.core.Logger;
import dev.selviren.core.PumpoEvents;
import dev.selviren.reporting.ReportTo;

import java.util.Arrays;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.platform.commons.support.AnnotationSupport;

public abstract class AbstractReporterSPI implements ReporterSPI {
    protected Config config;
    protected Logger logger = new PumpoEvents();
    protected String testcaseKey;

    /**
     * Reads the configuration under the prefix, and takes the first key of the test's @ReportTo as
     * its test case key.
     */
    protected void init(ExtensionContext extensionContext, String configPrefix) {
        config = new Config(extensionContext, configPrefix);
        // Keys are flattened in declaration order, so @ReportTo({"A-1", "A-2"}) gives "A-1"; no
        // annotation gives null.
        testcaseKey = AnnotationSupport.findRepeatableAnnotations(extensionContext.getElement(), ReportTo.class).stream()
                .flatMap(reportTo -> Arrays.stream(reportTo.value()))
                .findFirst()
                .orElse(null);
    }

    public AbstractReporterSPI init(ExtensionContext extensionContext, ReportTo annotation) {
        return this;
    }

    @Override
    public String getTestcaseKey() {
        return testcaseKey;
    }
}

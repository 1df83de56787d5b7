/*
 * Chooses the reporter a JUnit test element uses, from its repeatable @ReportTo annotations and
 * the testflo.enabled setting; every path that does not build a TestFloReporter falls back to a
 * NullReporter.
 */
package dev.selviren.reporting.testflo;

import dev.selviren.config.ConfigHelper;
import dev.selviren.core.Logger;
import dev.selviren.core.PumpoEvents;
import dev.selviren.reporting.NullReporter;
import dev.selviren.reporting.ReportTo;
import dev.selviren.reporting.junit.JUnitReporterService;
import dev.selviren.reporting.spi.ReporterSPI;

import java.util.List;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.platform.commons.support.AnnotationSupport;

/**
 * The TestFLO reporter service implementation.
 */
public class TestFloReporterService implements JUnitReporterService {

    private final Logger logger = new PumpoEvents();

    @Override
    public ReporterSPI getReporter(ExtensionContext extensionContext) {
        List<ReportTo> annotations = AnnotationSupport.findRepeatableAnnotations(extensionContext.getElement(), ReportTo.class);
        for (ReportTo reportTo : annotations) {
            // Annotations with cloud set are ignored; the first one without it returns from the
            // loop either way, so later annotations are never examined.
            if (!reportTo.cloud()) {
                if (ConfigHelper.getBoolean(extensionContext, "testflo.enabled")) {
                    return new TestFloReporter().init(extensionContext, reportTo);
                } else {
                    logger.warn("@ReportTo annotation found, but TestFLO reporter is not enabled, will skip reporting");
                    return new NullReporter();
                }
            }
        }

        // Reached when there are no annotations or all of them have cloud set.
        return new NullReporter();
    }

}

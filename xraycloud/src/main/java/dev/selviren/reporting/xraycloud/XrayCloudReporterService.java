/*
 * Builds one reporter per JUnit element: an Xray Cloud reporter when a ReportTo annotation is
 * found on that element, otherwise a NullReporter.
 */
package dev.selviren.reporting.xraycloud;

import dev.selviren.reporting.NullReporter;
import dev.selviren.reporting.ReportTo;
import dev.selviren.reporting.junit.JUnitReporterService;
import dev.selviren.reporting.spi.ReporterSPI;

import java.util.Optional;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.platform.commons.support.AnnotationSupport;

public class XrayCloudReporterService implements JUnitReporterService {
    public XrayCloudReporterService() {
    }

    public ReporterSPI getReporter(ExtensionContext extensionContext) {
        // AnnotationSupport also finds ReportTo when it is present as a meta-annotation.
        Optional<ReportTo> optionalAnnotation = AnnotationSupport.findAnnotation(extensionContext.getElement(), ReportTo.class);

        if (optionalAnnotation.isEmpty()) {
            // Elements without ReportTo get a NullReporter instead.
            return new NullReporter();
        }

        return new XrayCloudReporter().init(extensionContext, optionalAnnotation.get());
    }
}

package dev.selviren.reporting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the issues (test cases) a test method reports its result to: to TestFLO, or with cloud to
 * Xray Cloud.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(ReportTo.List.class)
public @interface ReportTo {
    /**
     * Several keys may be given. AbstractReporterSPI takes only the first key of all annotations
     * as the test case key.
     */
    String[] value();

    boolean cloud() default false;

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface List {
        ReportTo[] value();
    }
}

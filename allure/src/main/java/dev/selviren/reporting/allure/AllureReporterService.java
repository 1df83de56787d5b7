/*
 * Builds an Allure reporter for a JUnit extension context and, as side effects, wires Allure into
 * REST Assured, Selenide and SQL reporting through the core's global store and the Selenide
 * logger. The returned reporter carries cleanup, which removes the Selenide listener registered
 * under the fixed name.
 */
package dev.selviren.reporting.allure;

import com.codeborne.selenide.logevents.SelenideLogger;

import dev.selviren.core.junit5.Core;
import dev.selviren.reporting.allure.sql.SqlAttachmentReporter;
import dev.selviren.reporting.junit.JUnitReporterService;
import dev.selviren.reporting.spi.ReporterSPI;

import io.qameta.allure.restassured.AllureRestAssured;
import io.qameta.allure.selenide.AllureSelenide;
import io.qameta.allure.selenide.LogType;
import io.restassured.filter.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.extension.ExtensionContext;

public class AllureReporterService implements JUnitReporterService {
    private static final String SELENIDE_LISTENER_NAME = "AllureSelenideListener";

    public ReporterSPI getReporter(ExtensionContext extensionContext) {
        Core core = Core.get(extensionContext);
        initRestAssuredFilter(core);
        initSelenide(core);
        initDb(core);
        return new AllureReporter(this::cleanup).init(extensionContext);
    }

    private void cleanup() {
        SelenideLogger.removeListener(SELENIDE_LISTENER_NAME);
    }

    private void initRestAssuredFilter(Core core) {
        // The list is created empty on first lookup under this key and shared through the global
        // store, so each call adds another filter to the same list; the cast assumes that whatever
        // is stored there holds Filter objects.
        List<Filter> filters = (List<Filter>) core.getGlobalStore().getOrCalculate("dev.selviren.restAssuredFilters", s -> new ArrayList<>());
        filters.add(new AllureRestAssured() {
            @Override
            public int getOrder() {
                // Lowers the order by 42 from the Allure filter's default, so it sorts ahead of
                // filters that keep that default.
                return super.getOrder() - 42;
            }
        });
    }

    private void initSelenide(Core core) {
        // Screenshot and page-source capture follow the two boolean config keys, and browser logs
        // are captured at every level.
        SelenideLogger.addListener(SELENIDE_LISTENER_NAME, new AllureSelenide()
                .screenshots(core.getConfig().getBoolean("pn5.allure.screenshots"))
                .savePageSource(core.getConfig().getBoolean("pn5.allure.savepagesource"))
                .enableLogs(LogType.BROWSER, Level.ALL));
    }

    private void initDb(Core core) {
        // Stores the SQL reporter under a fixed key so that SQL calls are reported as Allure
        // attachments.
        core.getGlobalStore().store("dev.selviren.sqlFilter", new SqlAttachmentReporter());
    }
}

/*
 * Before each test, builds the test's reporter list from every JUnitReporterService that
 * ServiceLoader finds and keeps it in the test's store. It also installs the REST Assured filters
 * collected in the run-wide global store. After the test it marks each reporter passed or failed
 * from the execution exception. Parameter resolution gives the test either an SqlClient built from
 * "sql."-prefixed configuration, or a proxy ReporterSPI that passes every call on to the stored
 * reporters. The root context's store holds the run's one Core instance and the shared values,
 * such as the filter list and the SqlReporter.
 */
package dev.selviren.core.junit5;

import dev.selviren.config.Config;
import dev.selviren.remote.sql.SqlClient;
import dev.selviren.remote.sql.SqlReporter;
import dev.selviren.reporting.junit.JUnitReporterService;
import dev.selviren.reporting.spi.ReporterSPI;

import io.restassured.RestAssured;
import io.restassured.filter.Filter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolver;

/**
 * The framework's JUnit 5 extension. Before each test it asks every JUnitReporterService for a
 * reporter and marks the test as started; after it, passed or failed. A test method may declare a
 * ReporterSPI, which passes each call on to all of the test's reporters, or an SqlClient.
 */
public class Core implements BeforeEachCallback, AfterEachCallback, ParameterResolver {
    /**
     * One namespace serves both the per-test reporter list and the run-wide root store.
     */
    private static final ExtensionContext.Namespace NAMESPACE = ExtensionContext.Namespace.create(Core.class);
    private static final String REPORTERS = "reporters";
    /**
     * Null in the instance JUnit creates through the public constructor; only an instance from get
     * has a root, so getConfig and getGlobalStore must be called on that one.
     */
    private ExtensionContext root;

    public Core() {
    }

    private Core(ExtensionContext root) {
        this.root = root;
    }

    /**
     * The run's Core, kept in the root context's store.
     */
    public static Core get(ExtensionContext extensionContext) {
        ExtensionContext root = extensionContext.getRoot();
        // The first call creates and caches a Core for the root context; later calls from any test
        // return that same instance.
        return root.getStore(NAMESPACE).getOrComputeIfAbsent(Core.class, c -> new Core(root), Core.class);
    }

    public Config getConfig() {
        // The empty prefix means keys are read exactly as given.
        return new Config(root, "");
    }

    /**
     * One store shared by every test of the run.
     */
    public GlobalStore getGlobalStore() {
        // A new wrapper on each call, but over the same root store, so stored values persist
        // between calls.
        return new GlobalStore(root.getStore(NAMESPACE));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void beforeEach(ExtensionContext extensionContext) {
        List<ReporterSPI> reporters = new ArrayList<>();
        // Put in the test's own store, so each test gets a fresh list that afterEach and the
        // parameter proxy read back.
        extensionContext.getStore(NAMESPACE).put(REPORTERS, reporters);
        // Each service's getReporter runs here, before the filters are read below, so filters a
        // service adds for this test take effect now.
        ServiceLoader.load(JUnitReporterService.class).forEach(service -> reporters.add(service.getReporter(extensionContext)));
        // The services add their filters for this test; REST Assured gets them, and the list is
        // emptied for the next test's.
        List<Filter> filters = (List<Filter>) get(extensionContext).getGlobalStore()
                .getOrCalculate("dev.selviren.restAssuredFilters", s -> new ArrayList<>());
        // Sets REST Assured's static filters for every request until the next test replaces them;
        // the clear that follows empties the shared list so the next test's services start from
        // none.
        RestAssured.replaceFiltersWith(filters);
        filters.clear();
        for (ReporterSPI reporter : reporters) {
            // Both calls go to every reporter; the boolean returned by markTestAsStarted is
            // ignored.
            reporter.markTestAsStarted();
            reporter.markStepsAsPending();
        }
    }

    @Override
    public void afterEach(ExtensionContext extensionContext) {
        // Any exception recorded for the test counts as a failure.
        boolean failed = extensionContext.getExecutionException().isPresent();
        for (ReporterSPI reporter : reporters(extensionContext)) {
            if (failed) {
                reporter.markTestAsFailed();
            } else {
                reporter.markTestAsPassed();
            }
        }
    }

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext) {
        Class<?> type = parameterContext.getParameter().getType();
        // Only these exact types are resolved; a subtype or supertype parameter is not.
        return type == ReporterSPI.class || type == SqlClient.class;
    }

    @Override
    public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext) {
        if (parameterContext.getParameter().getType() == SqlClient.class) {
            Config sql = new Config(extensionContext, "sql.");
            // Null when nothing has put an SqlReporter in the root store under this key, and the
            // SqlClient then reports nothing.
            SqlReporter sqlReporter = extensionContext.getRoot().getStore(NAMESPACE).get("dev.selviren.sqlFilter", SqlReporter.class);
            // A missing sql.url, sql.username or sql.password is passed on as null.
            return new SqlClient(sql.get("url"), sql.get("username"), sql.get("password"), sqlReporter);
        }
        // Read once when the parameter is resolved; the proxy uses this list from then on.
        List<ReporterSPI> reporters = reporters(extensionContext);
        return Proxy.newProxyInstance(ReporterSPI.class.getClassLoader(), new Class<?>[]{ReporterSPI.class}, (proxy, method, args) -> {
            try {
                if (method.getDeclaringClass() == Object.class) {
                    // equals, hashCode and toString go to the list, so the proxy prints and
                    // compares as its reporter list.
                    return method.invoke(reporters, args);
                }
                for (ReporterSPI reporter : reporters) {
                    // Reporters are called in service-load order; if one throws, the loop stops
                    // and the later ones are not called.
                    method.invoke(reporter, args);
                }
                // Return values are dropped: methods returning boolean, such as markTestAsStarted,
                // answer true, and all others, getTestcaseKey included, return null.
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper so that the test sees the reporter's own
                // exception.
                throw e.getCause();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static List<ReporterSPI> reporters(ExtensionContext extensionContext) {
        // Gives an empty immutable list when beforeEach stored none for this context.
        return extensionContext.getStore(NAMESPACE).getOrDefault(REPORTERS, List.class, List.of());
    }

    /**
     * A thin view over the root store, shared by every test of the run.
     */
    public static class GlobalStore {
        private final ExtensionContext.Store store;

        GlobalStore(ExtensionContext.Store store) {
            this.store = store;
        }

        public Object getOrCalculate(String key, Function<String, Object> calculate) {
            // Computes and stores the value on the first request for a key; later calls return the
            // stored value.
            return store.getOrComputeIfAbsent(key, calculate);
        }

        public void store(String key, Object value) {
            store.put(key, value);
        }
    }
}

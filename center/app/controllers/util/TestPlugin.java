/*
 * A Play plugin that runs tests over HTTP and saves their results under the test-result folder.
 * rawInvocation takes requests whose path starts with /@tests/ and ends with .class. It runs that
 * test class through TestEngine inside an Invoker.Invocation that has the current request and
 * response set. runTest sends the HTML report as the response and also writes it to a file, plus a
 * JUnit XML file. afterInvocation watches POSTs of Selenium results, and saveResult renders the
 * posted parameters into a JUnit-style XML file. Every output name passes through resultFile,
 * which rejects paths outside test-result.
 */
package controllers.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import play.Invoker;
import play.Logger;
import play.Play;
import play.PlayPlugin;
import play.libs.IO;
import play.mvc.Http;
import play.mvc.Scope;
import play.mvc.results.RenderText;
import play.templates.Template;
import play.templates.TemplateLoader;
import play.test.TestEngine;

/**
 * Handles tests execution.
 */
public class TestPlugin extends PlayPlugin {

    private static final String PATH_PREFIX = "/@tests/";

    private static final String PATH_SUFFIX_UNIT_TEST = ".class";

    private static final String PATH_SUFFIX_SELENIUM_TEST = ".test.html";

    @Override
    public boolean rawInvocation(final Http.Request request, final Http.Response response)
            throws Exception {
        String path = request.path;
        // Only unit-test class paths are taken. Returning false for any other path lets Play
        // handle the request as usual.
        if (path.startsWith(PATH_PREFIX)
                && path.endsWith(PATH_SUFFIX_UNIT_TEST)) {
            // For example "/@tests/models.UserTest.class" gives "models.UserTest.class"; the
            // suffix is kept here and removed in runTest.
            final String test = path.substring(PATH_PREFIX.length());
            Invoker.Invocation invocation = new Invoker.Invocation() {

                @Override
                public boolean init() {
                    // The thread-local request and response are set before super.init, so code run
                    // by the invocation sees this request.
                    Http.Request.current.set(request);
                    Http.Response.current.set(response);
                    return super.init();
                }

                @Override
                public void execute() throws Exception {
                    runTest(request, response, test);
                }

                @Override
                public Invoker.InvocationContext getInvocationContext() {
                    return new Invoker.InvocationContext(test);
                }

            };
            // Runs the invocation on this thread, and returning true tells Play the request has
            // been fully handled.
            invocation.run();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Trace for "models.UserTest.class": the engine runs "models.UserTest", the status is 200 if
     * all tests passed and 500 otherwise, and the files written are
     * "models.UserTest.class.passed.html" (or ".failed.html") and
     * "models.UserTest.class.junit.xml".
     */
    final void runTest(Http.Request request, Http.Response response,
            String testClass) throws IOException {
        // Make sure test-result exists
        FileUtils.forceMkdir(Play.getFile("test-result"));

        // Call engine
        String test = testClass.substring(0, testClass.length()
                - PATH_SUFFIX_UNIT_TEST.length());
        // Runs synchronously, so the report below is built from finished results.
        TestEngine.TestResults results = TestEngine.run(test);

        // HTML
        // Status
        response.status = results.passed ? 200 : 500;
        // Content
        Template resultTemplate = TemplateLoader
                .load("TestRunner/results.html");
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("test", testClass);
        options.put("results", results);
        // The same rendered HTML is saved to disk and then sent as the response body.
        String result = resultTemplate.render(options);
        // Save
        File testResults = resultFile(testClass
                + (results.passed ? ".passed" : ".failed") + ".html");
        IO.writeContent(result, testResults);
        // Content-Type
        response.contentType = "text/html";
        // Render
        new RenderText(result).apply(request, response);

        // JUnit
        // Content
        resultTemplate = TemplateLoader.load("TestRunner/results.xml");
        // The XML template gets the test name without the .class suffix, plus the pass count and
        // the summed time.
        options = new HashMap<String, Object>();
        options.put("test", test);
        options.put("results", results);
        options.put("passed", countPassed(results));
        options.put("time", sumTime(results));
        result = resultTemplate.render(options);
        // Save
        testResults = resultFile(testClass + ".junit.xml");
        IO.writeContent(result, testResults);
    }

    /**
     * Resolves a name inside test-result and throws IOException if its canonical path leaves that
     * folder. For example "../x.html" is rejected.
     */
    private static File resultFile(String name) throws IOException {
        File dir = Play.getFile("test-result");
        File file = Play.getFile("test-result/" + name);
        String base = dir.getCanonicalPath();
        // The trailing separator stops a sibling folder such as "test-result2" from passing the
        // prefix check.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid test result name: " + name);
        }
        return file;
    }

    /**
     * Counts the tests marked passed for the JUnit summary; it returns 0 for an empty result list.
     */
    private static int countPassed(TestEngine.TestResults results) {
        int count = 0;
        for (TestEngine.TestResult result : results.results) {
            if (result.passed) {
                count++;
            }
        }
        return count;
    }

    /**
     * Adds up each test's time as reported by TestEngine, with no unit conversion.
     */
    private static long sumTime(TestEngine.TestResults results) {
        long time = 0;
        for (TestEngine.TestResult result : results.results) {
            time += result.time;
        }
        return time;
    }

    // ~~~~~~~ Selenium results

    @Override
    public void afterInvocation() {
        // There is no current request when the invocation did not come from HTTP, so nothing is
        // done in that case.
        Http.Request request = Http.Request.current();
        if (request != null) {
            String path = request.path;
            if ("POST".equals(request.method)
                    && path.startsWith(PATH_PREFIX)
                    && path.endsWith(PATH_SUFFIX_SELENIUM_TEST)) {
                String test = request.params.get("test");
                // Errors are only logged, so a failure to save the XML does not change the
                // response already produced.
                try {
                    saveResult(test);
                } catch (Exception e) {
                    Logger.error(e, "Unable to save XML result for %s",
                            test);
                }
            }
        }
    }

    private static void saveResult(String test) throws Exception {
        Scope.Params params = Http.Request.current().params;

        // Logs every posted simple parameter at debug level.
        for (Map.Entry<String, String> e : params.allSimple().entrySet()) {
            Logger.debug("%s: %s", e.getKey(), e.getValue());
        }

        // For example "suite/Login.test.html" becomes "suite.Login", so the file written is
        // "suite.Login.junit.xml".
        test = test.substring(0, test.length()
                - PATH_SUFFIX_SELENIUM_TEST.length()).replace("/", ".");
        File testResults = resultFile(test + ".junit.xml");
        Template resultTemplate = TemplateLoader
                .load("TestRunner/selenium-results.xml");
        Map<String, Object> options = new HashMap<String, Object>();
        // All simple parameters go to the template, with "test" and "table" (taken from
        // testTable.1) added last so they override any posted keys of the same name.
        options.putAll(params.allSimple());
        options.put("test", test);
        options.put("table", params.get("testTable.1"));
        IO.writeContent(resultTemplate.render(options), testResults);
    }
}

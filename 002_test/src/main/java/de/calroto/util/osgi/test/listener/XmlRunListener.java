/*
 * Builds an Ant-style JUnit XML report in memory from run events and writes it to the stream only
 * when the run finishes. testRunStarted makes a new DOM document and resets the maps and counters,
 * so it must come before every other event, since they all use document. Each test event finds or
 * creates that test's testcase element through testcase(), which keys elements by Description, so
 * the start, finish, failure and skip events of one test land on the same element. testRunFinished
 * puts all collected testcases, in first-seen order, under one testsuite element with the totals
 * and writes it indented.
 */
package de.calroto.util.osgi.test.listener;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Ant-style JUnit XML report that CI servers read: a testsuite with its totals and a testcase
 * for each test. It is written out whole when the run finishes.
 */
public class XmlRunListener extends RunListener {

	private final OutputStream out;
	private Document document;
	/**
	 * Insertion order is kept, so testcases appear in the report in the order their tests were
	 * first seen.
	 */
	private final Map<Description, Element> testcases = new LinkedHashMap<Description, Element>();
	/**
	 * Only tests that passed through testStarted get an entry, so testFinished times only those;
	 * an ignored test keeps its time of "0".
	 */
	private final Map<Description, Long> startTimes = new LinkedHashMap<Description, Long>();
	private int failures;
	private int errors;
	private int skipped;

	public XmlRunListener(OutputStream out) {
		this.out = out;
	}

	@Override
	public void testRunStarted(Description description) throws Exception {
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		testcases.clear();
		startTimes.clear();
		failures = 0;
		errors = 0;
		skipped = 0;
	}

	/**
	 * The name falls back to the display name when the Description has no method name, such as a
	 * Description made for a whole class.
	 */
	private Element testcase(Description description) {
		Element testcase = testcases.get(description);
		if (testcase == null) {
			testcase = document.createElement("testcase");
			testcase.setAttribute("classname", description.getClassName());
			testcase.setAttribute("name", description.getMethodName() != null ? description.getMethodName()
					: description.getDisplayName());
			// Set at creation so a testcase that never gets a finish event still carries a time.
			testcase.setAttribute("time", "0");
			testcases.put(description, testcase);
		}
		return testcase;
	}

	@Override
	public void testStarted(Description description) {
		testcase(description);
		startTimes.put(description, System.currentTimeMillis());
	}

	@Override
	public void testFinished(Description description) {
		Long start = startTimes.get(description);
		if (start != null) {
			// A test started at 1000 ms and finished at 1250 ms gets time "0.25".
			testcase(description).setAttribute("time", seconds(System.currentTimeMillis() - start));
		}
	}

	@Override
	public void testFailure(Failure failure) {
		// An AssertionError is a failed check, anything else an error, as Ant reports them.
		Throwable t = failure.getException();
		// The two counts feed the suite's separate failures and errors attributes.
		boolean assertion = t instanceof AssertionError;
		if (assertion) {
			failures++;
		} else {
			errors++;
		}
		Element element = document.createElement(assertion ? "failure" : "error");
		if (failure.getMessage() != null) {
			element.setAttribute("message", failure.getMessage());
		}
		element.setAttribute("type", t.getClass().getName());
		element.setTextContent(failure.getTrace());
		testcase(failure.getDescription()).appendChild(element);
	}

	@Override
	public void testAssumptionFailure(Failure failure) {
		// A failed assumption counts as skipped, not as a failure, and keeps its message.
		skipped++;
		Element element = document.createElement("skipped");
		if (failure.getMessage() != null) {
			element.setAttribute("message", failure.getMessage());
		}
		testcase(failure.getDescription()).appendChild(element);
	}

	@Override
	public void testIgnored(Description description) {
		// An ignored test gets an empty skipped element, with no message.
		skipped++;
		testcase(description).appendChild(document.createElement("skipped"));
	}

	@Override
	public void testRunFinished(Result result) throws Exception {
		Element suite = document.createElement("testsuite");
		Set<String> classNames = new LinkedHashSet<String>();
		// Appending moves each testcase element under the suite; the set collects each distinct
		// class name once.
		for (Element testcase : testcases.values()) {
			classNames.add(testcase.getAttribute("classname"));
			suite.appendChild(testcase);
		}
		// Two tests from class a.A and one from b.B give the name "a.A, b.B".
		suite.setAttribute("name", String.join(", ", classNames));
		// Counts distinct Descriptions seen during the run, not result.getRunCount().
		suite.setAttribute("tests", String.valueOf(testcases.size()));
		suite.setAttribute("failures", String.valueOf(failures));
		suite.setAttribute("errors", String.valueOf(errors));
		suite.setAttribute("skipped", String.valueOf(skipped));
		suite.setAttribute("time", seconds(result.getRunTime()));
		document.appendChild(suite);

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(document), new StreamResult(out));
		// Flushed but not closed: the stream stays with whoever passed it in.
		out.flush();
	}

	/**
	 * Turns milliseconds into a decimal seconds string, e.g. 1500 gives "1.5".
	 */
	private static String seconds(long millis) {
		return String.valueOf(millis / 1000.0);
	}
}

/*
 * Checks how ReflectiveVisitor dispatches to the visit and visitAfter methods found on the
 * subclass. Each object is visited once per context, with one call before and one after what it
 * reaches. An exception thrown in a visit method comes out as a TraversalException.
 */
package de.calroto.util.helper;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ReflectiveVisitorTest {

	private static class Recorder extends ReflectiveVisitor {
		final List<String> seen = new ArrayList<String>();

		Recorder(boolean visitAll) {
			// The visitAll flag decides whether only the best matching visit method runs or every
			// matching one does.
			super(false, false, visitAll);
		}

		void visit(Node n) {
			seen.add("visit " + n.getName());
		}

		/**
		 * Node implements Named, so this method also matches a Node.
		 */
		void visit(Named n, String property) {
			seen.add("named " + n.getName() + " as " + property);
		}

		void visitAfter(Node n) {
			seen.add("after " + n.getName());
		}
	}

	@Test
	public void visitsEachObjectOnceBeforeAndAfterItsChildren() {
		Recorder r = new Recorder(false);
		r.accept(Node.graph());
		// "after b" comes before "after a", so b is reached through a.next inside a's visit. The
		// second a in the list and b.next back to root are not visited again.
		assertEquals(Arrays.asList("visit root", "visit a", "visit b", "after b", "after a", "after root"), r.seen);
	}

	@Test
	public void visitAllCallsEveryMatchingMethod() {
		Recorder r = new Recorder(true);
		r.accept(new Node("single"));
		List<String> seen = new ArrayList<String>(r.seen);
		Collections.sort(seen);
		// The list is sorted because the order of the calls is not checked; the top object is
		// visited with a null property.
		assertEquals(Arrays.asList("after single", "named single as null", "visit single"), seen);
	}

	@Test
	public void aSharedContextVisitsAnObjectOnlyOnce() {
		Recorder r = new Recorder(false);
		Node n = new Node("n");
		ReflectiveVisitor.VisitorContext ctx = r.acceptInitialize();
		r.accept(n, ctx);
		// The second accept shares ctx, which already holds n, so nothing more is recorded.
		r.accept(n, ctx);
		assertEquals(Arrays.asList("visit n", "after n"), r.seen);
	}

	@Test(expected = TraversalException.class)
	public void anExceptionInAVisitMethodBecomesATraversalException() {
		new ReflectiveVisitor() {
			@SuppressWarnings("unused")
			void visit(Node n) {
				throw new IllegalStateException("broken");
			}
		}.accept(new Node("x"));
	}
}

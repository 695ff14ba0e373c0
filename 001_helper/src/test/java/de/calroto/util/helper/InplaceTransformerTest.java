/*
 * Checks that InplaceTransformer changes the given graph itself and returns the same root, calling
 * the transform method once per object even when that object is reached several times. It also
 * covers the failures expected when a transform hands back a different object or returns a plain
 * value.
 */
package de.calroto.util.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class InplaceTransformerTest {

	/** Marks each node's name once. */
	private static class Mark extends InplaceTransformer {
		@SuppressWarnings("unused")
		public void transform(Node n) {
			n._name += "!";
		}
	}

	@Test
	public void changesTheGraphInPlaceEachNodeOnce() {
		Node root = Node.graph();
		Node a = (Node) root.list.get(0);
		Node b = (Node) root.map.get("k");

		// Node a sits twice in root's list and again in root's array, and b closes a cycle back to
		// root, yet each name gets exactly one "!".
		assertSame(root, new Mark().doTransform(root));
		assertEquals("root!", root.getName());
		assertEquals("a!", a.getName());
		assertEquals("b!", b.getName());
		assertSame(a, root.list.get(0));
	}

	@Test(expected = TraversalException.class)
	public void aTransformHandingBackAnotherObjectThrows() {
		new InplaceTransformer() {
			@SuppressWarnings("unused")
			public Pair<TransformResult, Object> transform(Node n) {
				return new Pair<TransformResult, Object>(TransformResult.TRANSFORMED_SHALLOW, new Node("other"));
			}
		}.doTransform(new Node("root"));
	}

	@Test(expected = TraversalException.class)
	public void aTransformReturningAValueIsRejected() {
		new InplaceTransformer() {
			@SuppressWarnings("unused")
			public Node transform(Node n) {
				return n;
			}
		};
	}
}

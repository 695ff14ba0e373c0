/*
 * Exercises DuplicatingTransformer on Node graphs: a deep copy that keeps shared nodes and cycles
 * intact, transform methods declared in a subclass that replace values in the copy, and the
 * failures expected for an object that cannot be cloned and for a void transform method. Where it
 * matters, each test also checks that the input graph is left as it was.
 */
package de.calroto.util.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

public class DuplicatingTransformerTest {

	/** Copies the graph with every string in upper case. */
	private static class UpperCase extends DuplicatingTransformer {
		@SuppressWarnings("unused")
		public String transform(String s) {
			return s.toUpperCase();
		}
	}

	@Test
	public void deepCopyKeepsSharedNodesShared() {
		Node root = Node.graph();
		Node a = (Node) root.list.get(0);
		Node copy = (Node) new DuplicatingTransformer().doTransform(root);

		assertNotSame(root, copy);
		Node copyA = (Node) copy.list.get(0);
		Node copyB = (Node) copy.map.get("k");
		assertNotSame(a, copyA);
		assertNotSame(root.list, copy.list);
		// Node a appears twice in root's list, and both slots of the copy hold the one copy of a,
		// not two separate copies.
		assertSame(copyA, copy.list.get(1));
		assertSame(copyB, copyA.next);
		assertSame(copyB, copy.set.iterator().next());
		assertTrue(Arrays.equals(new Object[] { copyA, copyB }, copy.array));
		// b.next points back to root, so in the copy the cycle closes on the copy of root.
		assertSame(copy, copyB.next);
		assertEquals("b", copyB.getName());
		assertSame(Node.Color.GREEN, copy.color);
		// the input is left as it was
		assertSame(a, root.list.get(0));
		assertSame(root, ((Node) root.map.get("k")).next);
	}

	@Test
	public void transformMethodsReplaceValuesThroughTheSetter() {
		Node root = Node.graph();
		root.list.add("text");
		Node copy = (Node) new UpperCase().doTransform(root);
		assertEquals("ROOT", copy.getName());
		// The name is written back to the copy through setName, so the copy's counter is 1 while
		// the original's stays 0.
		assertEquals(1, copy.renamed);
		assertEquals("B", ((Node) copy.map.get("k")).getName());
		assertEquals("TEXT", copy.list.get(2));
		assertEquals("root", root.getName());
		assertEquals(0, root.renamed);
	}

	@Test(expected = TraversalException.class)
	public void anObjectThatCannotBeClonedThrows() {
		Node root = new Node("root");
		// An anonymous Object subclass declares no clone method of its own, so it cannot be copied
		// and doTransform is expected to fail.
		root.list.add(new Object() {
		});
		new DuplicatingTransformer().doTransform(root);
	}

	@Test(expected = TraversalException.class)
	public void aVoidTransformMethodIsRejected() {
		// There is no doTransform call here: the void transform method is expected to be rejected
		// as soon as the transformer is built.
		new DuplicatingTransformer() {
			@SuppressWarnings("unused")
			public void transform(Node n) {
			}
		};
	}

	@Test
	public void immutableValuesAreNotCopied() {
		Node root = new Node("root");
		root.list.add("in a list");
		root.list.add(new ArrayDeque<Object>(Arrays.asList("in a queue")));
		root.set = new LinkedHashSet<Object>(Arrays.asList("in a set", "a"));
		root.map.put("k", 7L);
		root.array = new Object[] { "in an array" };
		Node copy = (Node) new DuplicatingTransformer().doTransform(root);
		assertNotSame(root.list, copy.list);
		// Strings and the Long are kept by reference, while the containers that hold them are new;
		// the LinkedHashSet keeps its insertion order.
		assertSame(root.getName(), copy.getName());
		assertSame(root.list.get(0), copy.list.get(0));
		assertEquals(Arrays.asList("in a queue"), copy.list.get(1));
		assertEquals(Arrays.asList("in a set", "a"), new ArrayList<Object>(copy.set));
		assertEquals(7L, copy.map.get("k"));
		assertSame(root.array[0], copy.array[0]);
	}
}

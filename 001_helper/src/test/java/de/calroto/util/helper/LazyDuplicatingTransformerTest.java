/*
 * Checks that LazyDuplicatingTransformer copies only what a transform changes. A container whose
 * elements all come back unchanged is kept as the same instance. A container with a changed
 * element is copied, and the original stays as it was. With collapseCollections set, elements
 * transformed to null are dropped from lists and maps instead of being stored.
 */
package de.calroto.util.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.TreeSet;

import org.junit.Test;

public class LazyDuplicatingTransformerTest {

	/** Adds one to each integer; a negative one becomes null. */
	private static class Increment extends LazyDuplicatingTransformer {
		Increment(boolean collapseCollections) {
			super(false, false, collapseCollections);
		}

		@SuppressWarnings("unused")
		public Object transform(Integer i) {
			// -1 becomes null and 1 becomes 2; strings do not match this method and stay as they
			// are.
			return i < 0 ? null : i + 1;
		}
	}

	/**
	 * Builds a graph with list [a, 1, -1, 2], map {k: 5, gone: -5}, array [x, 7], and a next node
	 * that holds only the string b.
	 */
	private static Node graph() {
		Node root = new Node("root");
		root.list.addAll(Arrays.asList("a", 1, -1, 2));
		root.map.put("k", 5);
		root.map.put("gone", -5);
		root.array = new Object[] { "x", 7 };
		root.next = new Node("unchanged");
		root.next.list.add("b");
		return root;
	}

	@Test
	public void unchangedContainersComeBackAsTheSameInstance() {
		Node root = graph().next;
		// No Integer lies anywhere below this node, so the node itself comes back.
		assertSame(root, new Increment(false).doTransform(root));
	}

	@Test
	public void aContainerIsCopiedOnceAnElementChanges() {
		Node root = graph();
		Node copy = (Node) new Increment(false).doTransform(root);
		assertNotSame(root, copy);
		assertEquals(Arrays.asList("a", 2, null, 3), copy.list);
		assertEquals(Arrays.asList("a", 1, -1, 2), root.list);
		assertEquals(6, copy.map.get("k"));
		assertEquals(null, copy.map.get("gone"));
		// Without collapsing, gone keeps its key with a null value, so the map still has 2
		// entries.
		assertEquals(2, copy.map.size());
		assertEquals(Arrays.asList("x", 8), Arrays.asList(copy.array));
		assertEquals(7, root.array[1]);
		assertSame(root.next, copy.next);
		// next and the empty set hold nothing that changes, so the copy shares them with the
		// original.
		assertSame(root.set, copy.set);
	}

	@Test
	public void collapseCollectionsDropsNulls() {
		Node copy = (Node) new Increment(true).doTransform(graph());
		assertEquals(Arrays.asList("a", 2, 3), copy.list);
		assertEquals(1, copy.map.size());
	}

	@Test
	public void aCopiedSetStaysASetAndASortedOneKeepsItsComparator() {
		Node root = new Node("root");
		root.set.addAll(Arrays.asList(1, 5));
		root.next = new Node("sorted");
		root.next.set = new TreeSet<Object>(Collections.reverseOrder());
		root.next.set.addAll(Arrays.asList(1, 5));
		Node copy = (Node) new Increment(false).doTransform(root);
		assertEquals(new HashSet<Object>(Arrays.asList(2, 6)), copy.set);
		// The copied TreeSet still sorts in reverse order: 1 and 5 become 2 and 6, which read back
		// as 6 then 2.
		assertEquals(Arrays.asList(6, 2), new ArrayList<Object>(copy.next.set));
	}

	@Test
	public void aSharedNodeInACycleIsCopiedOnce() {
		Node root = Node.graph();
		Node a = (Node) root.list.get(0);
		// Node a is reached twice from root's list and once from root's array, yet its single copy
		// is shared at each of these places.
		a.list.add(1);
		Node copy = (Node) new Increment(false).doTransform(root);
		Node copyA = (Node) copy.list.get(0);
		assertEquals(Arrays.asList(2), copyA.list);
		assertSame(copyA, copy.list.get(1));
		assertSame(copyA, copy.array[0]);
		assertEquals(Arrays.asList(1), a.list);
	}
}

package de.calroto.util.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

public class LazyDuplicatingTransformerTest {

	/** Adds one to each integer; a negative one becomes null. */
	private static class Increment extends LazyDuplicatingTransformer {
		Increment(boolean collapseCollections) {
			super(false, false, collapseCollections);
		}

		@SuppressWarnings("unused")
		public Object transform(Integer i) {
			return i < 0 ? null : i + 1;
		}
	}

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
		assertEquals(2, copy.map.size());
		assertEquals(Arrays.asList("x", 8), Arrays.asList(copy.array));
		assertEquals(7, root.array[1]);
		assertSame(root.next, copy.next);
		assertSame(root.set, copy.set);
	}

	@Test
	public void collapseCollectionsDropsNulls() {
		Node copy = (Node) new Increment(true).doTransform(graph());
		assertEquals(Arrays.asList("a", 2, 3), copy.list);
		assertEquals(1, copy.map.size());
	}
}

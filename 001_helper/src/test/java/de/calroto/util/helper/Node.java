package de.calroto.util.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A node of the object graphs that the visitor and transformer tests walk. */
public class Node implements Cloneable, Named {
	String _name;
	/** How often the name was set through its setter; primitive fields are not walked. */
	int renamed;
	Node next;
	List<Object> list = new ArrayList<Object>();
	Set<Object> set = new HashSet<Object>();
	Map<String, Object> map = new HashMap<String, Object>();
	Object[] array = new Object[0];
	Color color = Color.GREEN;

	enum Color {
		RED, GREEN
	}

	Node(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	/**
	 * Counts calls in renamed, so tests can tell a write through the setter from a direct field
	 * write.
	 */
	public void setName(String name) {
		_name = name;
		renamed++;
	}

	/** root: list [a, a], set {b}, map {k: b}, array [a, b]; a.next = b, b.next = root */
	static Node graph() {
		Node root = new Node("root");
		Node a = new Node("a");
		Node b = new Node("b");
		root.list.addAll(Arrays.asList(a, a));
		root.set.add(b);
		root.map.put("k", b);
		root.array = new Object[] { a, b };
		a.next = b;
		// This closes a cycle, so a walker that does not remember visited objects would never end.
		b.next = root;
		return root;
	}

	/**
	 * A public override: Object's clone is protected, and Cloneable lets super.clone succeed.
	 */
	@Override
	public Node clone() throws CloneNotSupportedException {
		return (Node) super.clone();
	}
}

/**
 * Node implements this so that a visit method taking Named can match a Node.
 */
interface Named {
	String getName();
}

package de.calroto.util.helper;

import java.util.ArrayList;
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

	Node(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
		renamed++;
	}

	@Override
	public Node clone() throws CloneNotSupportedException {
		return (Node) super.clone();
	}
}

interface Named {
	String getName();
}

/*
 * Checks how Exceptions searches a cause chain by class: the first match walking down from the
 * top, the deepest match, and findSuspect, which tries several classes in turn. The chain is top
 * (a RuntimeException), caused by middle (an IOException), caused by deepest (a
 * FileNotFoundException, which is itself an IOException).
 */
package de.calroto.util.helper;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.Test;

public class ExceptionsTest {

	private final FileNotFoundException deepest = new FileNotFoundException("deepest");
	private final IOException middle = new IOException("middle", deepest);
	private final RuntimeException top = new RuntimeException("top", middle);

	@Test
	public void firstAndDeepestOfATypeInTheChain() {
		// Both middle and deepest are IOExceptions; the first-match search stops at middle, while
		// the deepest search goes on to deepest.
		assertSame(middle, Exceptions.findFirstExceptionInChain(top, IOException.class));
		assertSame(deepest, Exceptions.findDeepestExceptionInChain(top, IOException.class));
		assertSame(top, Exceptions.findFirstExceptionInChain(top, Exception.class));
		assertNull(Exceptions.findFirstExceptionInChain(top, IllegalStateException.class));
		assertNull(Exceptions.findDeepestExceptionInChain(null, IOException.class));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void findSuspectTriesTheClassesInOrder() {
		assertSame(top, Exceptions.findSuspect(top, RuntimeException.class, IOException.class));
		// The chain holds no IllegalStateException, so findSuspect falls through to IOException
		// and returns its deepest match.
		assertSame(deepest, Exceptions.findSuspect(top, IllegalStateException.class, IOException.class));
		assertNull(Exceptions.findSuspect(top, IllegalStateException.class));
	}

	@Test
	public void aLoopingChainEnds() {
		// a and b cause each other, yet the searches are expected to end: they find no
		// IOException, and for each class they report the one exception of that class.
		IllegalStateException a = new IllegalStateException("a");
		IllegalArgumentException b = new IllegalArgumentException("b");
		a.initCause(b);
		b.initCause(a);
		assertNull(Exceptions.findFirstExceptionInChain(a, IOException.class));
		assertSame(a, Exceptions.findDeepestExceptionInChain(a, IllegalStateException.class));
		assertSame(b, Exceptions.findDeepestExceptionInChain(a, IllegalArgumentException.class));
	}
}

/*
 * Drives a three-state machine through each entry point and pins how each one reports the two ways
 * a change can fail: the step is illegal, or the machine is not in the expected from-state
 * (contended). attemptTransition returns a TransitionResult. The try methods return false on
 * contention. The do methods throw IllegalStateException on contention, and the change methods
 * throw IllegalArgumentException on an illegal step.
 */
package de.calroto.util.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.calroto.util.helper.AbstractStateMachine.TransitionResult;

import org.junit.Test;

public class AbstractStateMachineTest {

	enum State { NEW, RUNNING, DONE }

	/** NEW to RUNNING to DONE, each only forwards. */
	private static class Machine extends AbstractStateMachine<State> {
		Machine() {
			super(State.NEW);
		}

		@Override
		protected boolean isTransitionLegal(State s, State t) {
			// Only one ordinal forward is legal: NEW to RUNNING (0 to 1) and RUNNING to DONE (1 to
			// 2); skipping a state or going back is illegal.
			return t.ordinal() == s.ordinal() + 1;
		}
	}

	@Test
	public void attemptTransitionOkIllegalContended() {
		Machine m = new Machine();
		assertEquals(TransitionResult.ILLEGAL, m.attemptTransition(State.NEW, State.DONE));
		// RUNNING to DONE is legal, but the machine is still NEW, so the result is CONTENDED and
		// not ILLEGAL.
		assertEquals(TransitionResult.CONTENDED, m.attemptTransition(State.RUNNING, State.DONE));
		assertEquals(TransitionResult.OK, m.attemptTransition(State.NEW, State.RUNNING));
		assertEquals(State.RUNNING, m.racyGetState());
		assertTrue(m.racyCanEnterState(State.DONE));
	}

	@Test
	public void enterStateFromTheCurrentState() {
		Machine m = new Machine();
		assertFalse(m.tryEnterState(State.DONE));
		assertTrue(m.tryEnterState(State.RUNNING));
		// doEnterState returns the state it left, here RUNNING.
		assertEquals(State.RUNNING, m.doEnterState(State.DONE));
		try {
			m.doEnterState(State.NEW);
			fail();
		} catch (IllegalStateException e) {
			// A refused entry leaves the state unchanged.
			assertEquals(State.DONE, m.racyGetState());
		}
	}

	@Test
	public void changeStateThrowsOnIllegalAndReportsContention() {
		Machine m = new Machine();
		try {
			m.tryChangeState(State.NEW, State.DONE);
			fail();
		} catch (IllegalArgumentException e) {
			// expected
		}
		assertFalse(m.tryChangeState(State.RUNNING, State.DONE));
		assertTrue(m.tryChangeState(State.NEW, State.RUNNING));
		try {
			m.doChangeState(State.NEW, State.RUNNING);
			fail();
		} catch (IllegalStateException e) {
			// contended: the machine is no longer NEW
		}
		try {
			m.doChangeState(State.RUNNING, State.NEW);
			fail();
		} catch (IllegalArgumentException e) {
			// illegal
		}
		m.doChangeState(State.RUNNING, State.DONE);
		assertEquals(State.DONE, m.racyGetState());
	}
}

package de.calroto.util.helper;

import java.util.concurrent.atomic.AtomicReference;

/**
 * This is a class that implements the core functionality required for 
 * an abstract state machine. Clients can choose to implement application 
 * specific methods using these core primitives.
 * 
 * @param <S> the type of states of the machine
 */
public abstract class AbstractStateMachine<S> {

	/**
	 * Held in an AtomicReference so a transition is one compare-and-set against the expected
	 * state.
	 */
	private AtomicReference<S> _state;
	
	/**
	 * Returns whether the transition from <code>s</code> to <code>t</code> is legal. Transition func.
	 * 
	 * @param s the original state
	 * @param t the new state
	 * @return whether it is legal to transition from <code>s</code> to <code>t</code>
	 */
	protected abstract boolean isTransitionLegal(S s, S t);
	
	public static enum TransitionResult {
		OK,
		ILLEGAL,
		CONTENDED
	}
	
	protected AbstractStateMachine(S initialState) {
		_state = new AtomicReference<S>(initialState);
	}
	
	/**
	 * Legality is checked on the states passed in, not on the current state; CONTENDED means the
	 * current state was not identical to expectedState.
	 */
	public TransitionResult attemptTransition(S expectedState, S newState) {
		if (!isTransitionLegal(expectedState, newState))  {
			return TransitionResult.ILLEGAL;
		}

		// compareAndSet compares by reference, so the expected state must be the very instance
		// held, not just an equal one.
		return _state.compareAndSet(expectedState, newState)?TransitionResult.OK:TransitionResult.CONTENDED;
	}
	
	public S racyGetState() {
		return _state.get();
	}

	/**
	 * Checks whether it is legal (by the transition semantics) to enter the specified state.
	 * The check is racy.
	 * 
	 * @param state the state to enter
	 * @return whether the state could be entered from the current state
	 */
	public boolean racyCanEnterState(S state) {
		return isTransitionLegal(_state.get(), state);
	}
	
	/**
	 * Tries to enter the specified state. If successful, the result is true;
	 * otherwise the result is false. This method queries the current state 
	 * freshly, which makes it race prone, unlike <code>tryChangeState</code>.
	 * 
	 * @param state the state to enter
	 * @return whether the transition was successful
	 */
	public boolean tryEnterState(S state) {
		// The state read here may change before the compare-and-set, so a false result can mean
		// contention as well as an illegal transition.
		if (attemptTransition(racyGetState(), state) == TransitionResult.OK) {
			return true;
		} else {

			return false;
		}
	}
	
	/**
	 * Enters the specified state, throwing an IllegalStateException 
	 * if the state is illegal or in case of contention; if the transition operation
	 * succeeds, the former state is returned. This method queries the current state 
	 * freshly, which makes it race prone, unlike <code>tryChangeState</code>.
	 * 
	 * @param state the state to enter
	 * @return the previous state
	 */
	public S doEnterState(S state) {
		// s0 is kept so the state that was actually replaced is the one returned.
		S s0 = racyGetState();
		if (attemptTransition(s0, state) == TransitionResult.OK) {
			return s0;
		} else {
			throw new IllegalStateException("could not enter state " + state.toString());
		}
	}
	
	/**
	 * Tries to change from state <code>from</code> to state <code>to</code>. If successful, the result is true;
	 * otherwise the result is false. If the change was not legal, an IllegalArgumentException is thrown.
	 * 
	 * @param from the original state to leave
	 * @param to the state to enter
	 * @return whether the transition was successful
	 */
	public boolean tryChangeState(S from, S to) {
		// Unlike tryEnterState, an illegal transition throws here; only contention yields false.
		TransitionResult r = attemptTransition(from, to);

		if (r == TransitionResult.ILLEGAL) {
			throw new IllegalArgumentException("specified transition is not legal");
		} else if (r == TransitionResult.OK) {
			return true;
		} else {

			return false;
		}
	}
	
	/**
	 * Changes from state <code>from</code> to state <code>to</code>.
	 * If the change was not legal, an IllegalArgumentException is thrown.
	 * In case of contention, an IllegalStateException is thrown.
	 * 
	 * @param from the original state to leave
	 * @param to the state to enter
	 * @throws IllegalArgumentException 
	 * @throws IllegalStateException
	 */
	public void doChangeState(S from, S to) {
		TransitionResult r = attemptTransition(from, to);

		if (r == TransitionResult.ILLEGAL) {
			throw new IllegalArgumentException("specified transition is not legal");
		} else if (r == TransitionResult.CONTENDED) {
			
			// OK falls through with no return value; the other two results throw.
			throw new IllegalStateException("could not enter state " + to.toString());
		} 
	}
}

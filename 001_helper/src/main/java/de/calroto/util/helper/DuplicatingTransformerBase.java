/*
 * Supports transformers that copy an object graph. doClone makes a copy of one object unless its
 * type counts as immutable, in which case it returns the inherited _nullPair instead.
 * findTransformMethods sorts the subclass's methods by name into shallow, deep and completion
 * tables and checks their return types as it goes. A clone failure, or a method with the wrong
 * return type, becomes a TraversalException.
 */
package de.calroto.util.helper;

import com.google.common.base.Predicate;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * This class provides core functionality to implement deep traversals of tree
 * structures that produce a result graph that is isomorphic to the input graph.
 */
public abstract class DuplicatingTransformerBase extends ReflectiveTransformer {

  public DuplicatingTransformerBase() {
    super();
  }

  public DuplicatingTransformerBase(final ObjectFilter filter) {
    super(filter);
  }

  
  public DuplicatingTransformerBase(final boolean visitStaticFields, final boolean visitJavaFields) {
    super(visitStaticFields, visitJavaFields);
  }

	/**
	 * String, any enum class, and any class for which ReflectionHelper.asWrapper returns non-null
	 * count as immutable; everything else is cloned.
	 */
	protected boolean isImmutableType(final Class<? extends Object> clazz) {
		if ((clazz == String.class) || clazz.isEnum() || (ReflectionHelper.asWrapper(clazz) != null)) {
			return true;
		} else {
        	return false;
        }
    }

  /**
   * o must not be null, since o.getClass() is called first; a successful copy is tagged
   * TRANSFORMED_SHALLOW.
   */
  protected Pair<TransformResult, Object> doClone(final Object o) {
		if (isImmutableType(o.getClass())) {
			return _nullPair;
		} 
			
    try {
      final Object obj = ReflectionHelper.cloneAnyObject(o);
      return new Pair<TransformResult, Object>(TransformResult.TRANSFORMED_SHALLOW, obj);
    } catch (final CloneNotSupportedException e) {
      throw new TraversalException("Cannot clone but need to: add an appropriate filter to your duplicating transformer, more transform() methods, or  a clone method to the cause. The cause is of class " + o.getClass(), e);
    }
  }

	@Override
  protected void findTransformMethods() {
    // The three tables are recreated on each call, so any earlier entries are discarded before
    // refilling.
    _shallowTransformMethods = new HashMap<Class<?>,Method>();
    _deepTransformMethods = new HashMap<Class<?>,Method>();
    _transformCompleteMethods = new HashMap<Class<?>,Method>();

    fillTraversalMethods(getClass(), ReflectiveTransformer.class,
    		
        new Predicate<Method>() {
			
          public boolean apply(final Method input) {
            final String name = input.getName();

            // A method named exactly transform, or starting with transformShallow, goes into the
            // shallow table and must return a value, because a duplicating transform hands back
            // the copy. A void one fails when the tables are built rather than during traversal.
            if (name.equals("transform") || name.startsWith("transformShallow")) {
              if (input.getReturnType() == Void.TYPE) {
                throw new TraversalException("duplicating transform methods must not return void: " + input.toString());
              }

              return true;
            }
            return false;
          }
        }, _shallowTransformMethods);

    fillTraversalMethods(getClass(), ReflectiveTransformer.class,
    	
        new Predicate<Method>() {
			
          public boolean apply(final Method input) {
            final String name = input.getName();
            // Names starting with transformDeep go into the deep table under the same non-void
            // rule.
            if (name.startsWith("transformDeep")) {
              if (input.getReturnType() == Void.TYPE) {
                throw new TraversalException("duplicating transform methods must not return void: " + input.toString());
              }

              return true;
            }
            return false;
          }
        }, _deepTransformMethods);

    fillTraversalMethods(getClass(), ReflectiveTransformer.class,
    	
        new Predicate<Method>() {
			
          public boolean apply(final Method input) {
            final String name = input.getName();

            // Completion methods, by contrast, must return void.
            if (name.startsWith("transformComplete")) {
              if (input.getReturnType() != Void.TYPE) {
                throw new TraversalException("transform complete methods must return void: " + input.toString());
              }
              return true;
            }
            return false;
          }
        }, _transformCompleteMethods);

  }

}

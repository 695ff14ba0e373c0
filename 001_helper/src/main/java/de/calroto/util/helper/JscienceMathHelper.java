package de.calroto.util.helper;

import org.jscience.mathematics.vector.Float64Vector;

/**
 * Helper methods for JScience matrix and Vector classes.
 */

public class JscienceMathHelper  {
  
  public static double angle(final Float64Vector a, final Float64Vector b) {
    // cosine of the angle, clamped against rounding errors
    final double cos = normalized(a).times(normalized(b)).doubleValue();
    // Rounding can push the dot product slightly past ±1, where acos would return NaN.
    return Math.acos(Math.max(-1.0, Math.min(1.0, cos)));
  }

  
  public static Float64Vector normalized(final Float64Vector v) {
    // A zero vector has norm 0, so this divides by zero and the result holds no usable direction.
    return v.times(1.0 / v.normValue());
  } 
}

/*
 * Checks angle and normalized on two-dimensional JScience vectors, to within 1e-12.
 */
package de.calroto.util.helper;

import static org.junit.Assert.assertEquals;

import org.jscience.mathematics.vector.Float64Vector;
import org.junit.Test;

public class JscienceMathHelperTest {

	@Test
	public void angleAndNormalized() {
		Float64Vector x = Float64Vector.valueOf(2, 0);
		// The lengths of the vectors do not matter: (2,0) against (0,3) gives a right angle,
		// against (-1,0) gives pi, and against (5,0) gives zero.
		assertEquals(Math.PI / 2, JscienceMathHelper.angle(x, Float64Vector.valueOf(0, 3)), 1e-12);
		assertEquals(Math.PI, JscienceMathHelper.angle(x, Float64Vector.valueOf(-1, 0)), 1e-12);
		assertEquals(0, JscienceMathHelper.angle(x, Float64Vector.valueOf(5, 0)), 1e-12);

		// (3,4) has length 5, so its unit vector is (0.6, 0.8).
		Float64Vector n = JscienceMathHelper.normalized(Float64Vector.valueOf(3, 4));
		assertEquals(0.6, n.getValue(0), 1e-12);
		assertEquals(0.8, n.getValue(1), 1e-12);
	}
}

/*
 * Cubic ease-in-out: accelerates as t³ to the midpoint value start plus half the change, then
 * mirrors that curve while slowing down.
 */
package unnamed;

public class CubicEaseInOut implements Easing {

	@Override
	public double easeInOut(double currentTime, double startValue, double changeInValue, double duration) {
		double t = currentTime / (duration / 2.0);
		if (t < 1.0)
			return (changeInValue / 2.0) * t * t * t + startValue;
		t -= 2.0;
		return (changeInValue / 2.0) * (t * t * t + 2.0) + startValue;
	}

}

/*
 * Maps elapsed time within a duration to an eased value.
 */
package unnamed;

public interface Easing {	
	public double easeInOut(double currentTime, double startValue, double changeInValue, double duration);
}

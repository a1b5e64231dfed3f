package app.ui.dialog;

public abstract class TimeRounding {

	/**
	 * For example, 26 gives 50 and 25 stays 25.
	 */
	public static long roundUpTo25(long timestamp) {
		// Round up to the next multiple of 25
		return (timestamp + 24) / 25 * 25;
	}
	
	/**
	 * Round up to the next multiple of 5
	 */
	public static long roundUpTo5(long timestamp) {
		// For example, 11 gives 15 and 10 stays 10.
		return (timestamp + 4) / 5 * 5;
	}
}

/**
 * Holds two mutable static scores, 200 and 138, copied by Layout.
 */
final class Limits {

	public static int maxScore = 200;
	public static int defaultScore = 138;
}

/**
 * Declares constants for implementers: limitX and limitY copy Limits.maxScore and
 * Limits.defaultScore (200 and 138 as Limits sets them) when the interface is initialized, next to
 * fixed logo dimensions of 120 by 60. The initialized constant is computed by calling initTables
 * during that same initialization. initTables builds a three-entry size list and two placement
 * tables of three and four columns, whose second column is parsed from a string after its first
 * character, so "/6" yields 6 and "/14" yields 14, and then returns true.
 */
interface Layout {
	
	int limitX = Limits.maxScore;
	int limitY = Limits.defaultScore;
	int LOGO_WIDTH = 120;
	int LOGO_HEIGHT = 60;
	boolean initialized = initTables();

	static boolean initTables() {
		int sizes[] = {
			45, 30, 35
		};
		int levelPlacements[][] = {
			{
				0, Integer.parseInt("/6".substring(1)), 1
			}, {
				7, Integer.parseInt("/6".substring(1)), 1
			}, {
				8, Integer.parseInt("/6".substring(1)), 1
			}, {
				1, Integer.parseInt("/6".substring(1)), 2
			}, {
				2, Integer.parseInt("/6".substring(1)), 2
			}, {
				6, Integer.parseInt("/5".substring(1)), 0
			}, {
				7, Integer.parseInt("/5".substring(1)), 0
			}, {
				11, Integer.parseInt("/6".substring(1)), 0
			}, {
				6, Integer.parseInt("/6".substring(1)), 0
			}, {
				2, Integer.parseInt("/5".substring(1)), 0
			}, {
				9, Integer.parseInt("/5".substring(1)), 0
			}, {
				10, Integer.parseInt("/5".substring(1)), 0
			}, {
				4, Integer.parseInt("/5".substring(1)), 0
			}, {
				4, Integer.parseInt("/6".substring(1)), 0
			}, {
				3, Integer.parseInt("/6".substring(1)), 0
			}, {
				12, Integer.parseInt("/6".substring(1)), 0
			}
		};
		int bossPlacements[][] = {
			{
				0, Integer.parseInt("/8".substring(1)), 1, 1
			}, {
				0, Integer.parseInt("/9".substring(1)), 1, 1
			}, {
				0, Integer.parseInt("/10".substring(1)), 1, 1
			}, {
				0, Integer.parseInt("/11".substring(1)), 1, 1
			}, {
				0, Integer.parseInt("/12".substring(1)), 1, 1
			}, {
				0, Integer.parseInt("/13".substring(1)), 1, 1
			}, {
				0, Integer.parseInt("/14".substring(1)), 1, 1
			}, {
				5, Integer.parseInt("/6".substring(1)), 1, 1
			}, {
				16, Integer.parseInt("/6".substring(1)), 1, 1
			}, {
				5, Integer.parseInt("/5".substring(1)), 1, 1
			}, {
				9, Integer.parseInt("/6".substring(1)), 1, 1
			}, {
				14, Integer.parseInt("/6".substring(1)), 1, 1
			}, {
				10, Integer.parseInt("/6".substring(1)), 1, 1
			}, {
				15, Integer.parseInt("/6".substring(1)), 1, 1
			}
		};
		return true;
	}
}

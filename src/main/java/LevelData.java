// The message (GameScreen.levelId) that each level trigger (Actor type 23) answers to: seven for each
// game mode, in the order of the trigger's links; -1 answers to none.
interface LevelData {

	int[] levelIds = noTriggers();

	static int[] noTriggers() {
		// Eleven modes of seven triggers each; all start at -1, so no trigger answers any message.
		int ids[] = new int[11 * 7];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = -1;
		}
		return ids;
	}
}

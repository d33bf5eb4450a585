/**
 * The characters' stats, one row per character. Stat 1 picks between the texts that codes 18 and
 * 19 open.
 */
final class GameData {
	static int[][] characterStats = {{0, 0}, {0, 1}, {0, 0}, {0, 1}, {0, 0}, {0, 1}, {0, 0}, {0, 1}, {0, 0}};
}

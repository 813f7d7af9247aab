/*
 * Pairs numeric picture codes with picture names through two parallel arrays, so the code at an
 * index belongs to the name at the same index.
 */
package st.pictures;

public final class PictureTable {
	/**
	 * Codes come in numbered blocks with gaps between them, and these 49 entries must keep the
	 * same order and count as picNames; for example, code 21 sits at index 9, matching
	 * enemy_pic_01.
	 */
	public static int[] picCodes = {
			0,1,2,3,4,5,6,			//map
			11,12,					//player
			21,22,23,24,25,26,27,28,29,30,31,32,33,
			41,42,43,44,45,
			51,52,53,54,55,56,57,
			81,82,83,84,85,86,87,88,89,90,91,92,93,94,95
	};
	
	/**
	 * Adding or removing a name without its matching code shifts every later pairing by one.
	 */
	public static String[] picNames = {
			//map
			"map_pic_00",
			"map_pic_01",
			"map_pic_02",
			"map_pic_03",
			"map_pic_04",
			"map_pic_05",
			"map_pic_06",
			//player
			"player_pic_01",
			"player_pic_02",
			//enemy
			"enemy_pic_01",
			"enemy_pic_02",
			"enemy_pic_03",
			"enemy_pic_04",
			"enemy_pic_05",
			"enemy_pic_06",
			"enemy_pic_07",
			"enemy_pic_08",
			"enemy_pic_09",
			"enemy_pic_10",
			"enemy_pic_11",
			"enemy_pic_12",
			"enemy_pic_13",
			//boss
			"boss_pic_01",
			"boss_pic_02",
			"boss_pic_03",
			"boss_pic_04",
			"boss_pic_05",
			//npc
			"npc_pic_01",
			"npc_pic_02",
			"npc_pic_03",
			"npc_pic_04",
			"npc_pic_05",
			"npc_pic_06",
			"npc_pic_07",
			//gmenu
			"gmenu_pic_01",
			"gmenu_pic_02",
			"gmenu_pic_03",
			"gmenu_pic_04",
			"gmenu_pic_05",
			"gmenu_pic_06",
			"gmenu_pic_07",
			"gmenu_pic_08",
			"gmenu_pic_09",
			"gmenu_pic_10",
			"gmenu_pic_11",
			"gmenu_pic_12",
			"gmenu_pic_13",
			"gmenu_pic_14",
			"gmenu_pic_15"
	};
}

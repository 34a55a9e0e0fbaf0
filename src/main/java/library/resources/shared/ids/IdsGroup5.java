/*
 * Holds fifteen int arrays, ATTR_SET_1 to ATTR_SET_15, and int constants named ATTR_SET_n_INDEX_k
 * whose value is always k, the position of an entry within ATTR_SET_n. The index constants for
 * different sets are interleaved, so the name, not the place in the list, ties each one to its
 * array. Every array lists its values in ascending order, and the same value can sit in several
 * arrays at different positions. Reordering, inserting or removing an array entry shifts the
 * positions that the matching index constants name.
 */
package library.resources.shared.ids;

// Attribute sets and the indexes of their entries.
public final class IdsGroup5 {
	/**
	 * ATTR_SET_4 has six entries, so its valid positions are 0 to 5; position 0 holds 2130968661,
	 * which is also the first entry of ATTR_SET_1.
	 */
	public static final int ATTR_SET_4_INDEX_0 = 0;
	/**
	 * Position 9 of ATTR_SET_8's 23 entries, counted from 0, holds 16843235.
	 */
	public static final int ATTR_SET_8_INDEX_9 = 9;
	/**
	 * Position 17 of ATTR_SET_15 holds 2130969314; that array has 31 entries, so its positions run
	 * from 0 to 30.
	 */
	public static final int ATTR_SET_15_INDEX_17 = 17;
	public static final int ATTR_SET_4_INDEX_2 = 2;
	public static final int ATTR_SET_8_INDEX_10 = 10;
	public static final int ATTR_SET_15_INDEX_18 = 18;
	public static final int ATTR_SET_4_INDEX_3 = 3;
	public static final int ATTR_SET_8_INDEX_11 = 11;
	public static final int ATTR_SET_15_INDEX_19 = 19;
	public static final int ATTR_SET_4_INDEX_4 = 4;
	public static final int ATTR_SET_8_INDEX_12 = 12;
	public static final int ATTR_SET_15_INDEX_20 = 20;
	public static final int ATTR_SET_4_INDEX_5 = 5;
	public static final int ATTR_SET_8_INDEX_13 = 13;
	public static final int ATTR_SET_15_INDEX_21 = 21;
	public static final int ATTR_SET_8_INDEX_14 = 14;
	public static final int ATTR_SET_15_INDEX_22 = 22;
	/**
	 * Equals ATTR_SET_4_INDEX_0 and the other INDEX_0 constants but points into ATTR_SET_5, so an
	 * index means something only together with the array its name gives.
	 */
	public static final int ATTR_SET_5_INDEX_0 = 0;
	public static final int ATTR_SET_8_INDEX_15 = 15;
	public static final int ATTR_SET_15_INDEX_24 = 24;
	public static final int ATTR_SET_5_INDEX_2 = 2;
	/**
	 * Picks 2130969368, the second-to-last of ATTR_SET_8's 23 entries.
	 */
	public static final int ATTR_SET_8_INDEX_21 = 21;
	public static final int ATTR_SET_15_INDEX_25 = 25;
	public static final int ATTR_SET_5_INDEX_3 = 3;
	public static final int ATTR_SET_15_INDEX_26 = 26;
	public static final int ATTR_SET_5_INDEX_4 = 4;
	public static final int ATTR_SET_9_INDEX_1 = 1;
	public static final int ATTR_SET_15_INDEX_27 = 27;
	public static final int ATTR_SET_5_INDEX_5 = 5;
	public static final int ATTR_SET_9_INDEX_5 = 5;
	public static final int ATTR_SET_15_INDEX_28 = 28;
	public static final int ATTR_SET_5_INDEX_6 = 6;
	public static final int ATTR_SET_9_INDEX_6 = 6;
	public static final int ATTR_SET_15_INDEX_29 = 29;
	public static final int ATTR_SET_5_INDEX_7 = 7;
	public static final int ATTR_SET_9_INDEX_7 = 7;
	/**
	 * Position 30 is the last entry of ATTR_SET_15, 2130969427.
	 */
	public static final int ATTR_SET_15_INDEX_30 = 30;
	public static final int ATTR_SET_5_INDEX_8 = 8;
	public static final int ATTR_SET_5_INDEX_10 = 10;
	public static final int ATTR_SET_10_INDEX_0 = 0;
	public static final int ATTR_SET_5_INDEX_11 = 11;
	public static final int ATTR_SET_5_INDEX_12 = 12;
	public static final int ATTR_SET_11_INDEX_3 = 3;
	public static final int ATTR_SET_5_INDEX_13 = 13;
	public static final int ATTR_SET_11_INDEX_4 = 4;
	public static final int ATTR_SET_5_INDEX_14 = 14;
	public static final int ATTR_SET_11_INDEX_7 = 7;
	public static final int ATTR_SET_5_INDEX_15 = 15;
	public static final int ATTR_SET_11_INDEX_8 = 8;
	/**
	 * Position 17 is the last of ATTR_SET_5's 18 entries, 2130969373.
	 */
	public static final int ATTR_SET_5_INDEX_17 = 17;
	public static final int ATTR_SET_12_INDEX_0 = 0;
	public static final int ATTR_SET_6_INDEX_0 = 0;
	public static final int ATTR_SET_12_INDEX_1 = 1;
	public static final int ATTR_SET_6_INDEX_1 = 1;
	public static final int ATTR_SET_12_INDEX_2 = 2;
	/**
	 * Position 80 of ATTR_SET_6 holds 2130969330, right after 2130968897 at position 79.
	 */
	public static final int ATTR_SET_6_INDEX_80 = 80;
	public static final int ATTR_SET_12_INDEX_3 = 3;
	/**
	 * This constant and the ATTR_SET_6 constants after it, up to ATTR_SET_6_INDEX_120, cover the
	 * last ten of its 121 entries, 2130969459 to 2130969468.
	 */
	public static final int ATTR_SET_6_INDEX_111 = 111;
	public static final int ATTR_SET_6_INDEX_112 = 112;
	public static final int ATTR_SET_13_INDEX_0 = 0;
	public static final int ATTR_SET_1_INDEX_0 = 0;
	public static final int ATTR_SET_6_INDEX_113 = 113;
	public static final int ATTR_SET_13_INDEX_1 = 1;
	public static final int ATTR_SET_1_INDEX_1 = 1;
	public static final int ATTR_SET_6_INDEX_114 = 114;
	public static final int ATTR_SET_13_INDEX_2 = 2;
	public static final int ATTR_SET_1_INDEX_2 = 2;
	public static final int ATTR_SET_6_INDEX_115 = 115;
	public static final int ATTR_SET_13_INDEX_3 = 3;
	public static final int ATTR_SET_1_INDEX_3 = 3;
	public static final int ATTR_SET_6_INDEX_116 = 116;
	public static final int ATTR_SET_13_INDEX_4 = 4;
	public static final int ATTR_SET_1_INDEX_7 = 7;
	public static final int ATTR_SET_6_INDEX_117 = 117;
	public static final int ATTR_SET_13_INDEX_5 = 5;
	public static final int ATTR_SET_1_INDEX_9 = 9;
	public static final int ATTR_SET_6_INDEX_118 = 118;
	public static final int ATTR_SET_13_INDEX_6 = 6;
	public static final int ATTR_SET_1_INDEX_10 = 10;
	public static final int ATTR_SET_6_INDEX_119 = 119;
	public static final int ATTR_SET_13_INDEX_7 = 7;
	public static final int ATTR_SET_1_INDEX_12 = 12;
	public static final int ATTR_SET_6_INDEX_120 = 120;
	public static final int ATTR_SET_13_INDEX_8 = 8;
	public static final int ATTR_SET_1_INDEX_13 = 13;
	public static final int ATTR_SET_1_INDEX_14 = 14;
	public static final int ATTR_SET_7_INDEX_0 = 0;
	public static final int ATTR_SET_14_INDEX_0 = 0;
	public static final int ATTR_SET_1_INDEX_15 = 15;
	public static final int ATTR_SET_7_INDEX_1 = 1;
	public static final int ATTR_SET_14_INDEX_1 = 1;
	public static final int ATTR_SET_1_INDEX_17 = 17;
	public static final int ATTR_SET_7_INDEX_2 = 2;
	public static final int ATTR_SET_1_INDEX_20 = 20;
	public static final int ATTR_SET_7_INDEX_3 = 3;
	public static final int ATTR_SET_15_INDEX_0 = 0;
	public static final int ATTR_SET_1_INDEX_22 = 22;
	public static final int ATTR_SET_7_INDEX_4 = 4;
	public static final int ATTR_SET_15_INDEX_3 = 3;
	public static final int ATTR_SET_1_INDEX_25 = 25;
	public static final int ATTR_SET_7_INDEX_5 = 5;
	public static final int ATTR_SET_15_INDEX_4 = 4;
	public static final int ATTR_SET_1_INDEX_26 = 26;
	public static final int ATTR_SET_15_INDEX_5 = 5;
	public static final int ATTR_SET_1_INDEX_27 = 27;
	public static final int ATTR_SET_8_INDEX_0 = 0;
	public static final int ATTR_SET_15_INDEX_7 = 7;
	/**
	 * Position 28 is the last of ATTR_SET_1's 29 entries, 2130969428.
	 */
	public static final int ATTR_SET_1_INDEX_28 = 28;
	public static final int ATTR_SET_8_INDEX_1 = 1;
	public static final int ATTR_SET_15_INDEX_8 = 8;
	public static final int ATTR_SET_8_INDEX_2 = 2;
	public static final int ATTR_SET_15_INDEX_9 = 9;
	/**
	 * ATTR_SET_2 has a single entry, so 0 is its only position.
	 */
	public static final int ATTR_SET_2_INDEX_0 = 0;
	public static final int ATTR_SET_8_INDEX_3 = 3;
	public static final int ATTR_SET_15_INDEX_11 = 11;
	public static final int ATTR_SET_8_INDEX_4 = 4;
	public static final int ATTR_SET_15_INDEX_12 = 12;
	public static final int ATTR_SET_3_INDEX_0 = 0;
	public static final int ATTR_SET_8_INDEX_5 = 5;
	public static final int ATTR_SET_15_INDEX_13 = 13;
	public static final int ATTR_SET_3_INDEX_1 = 1;
	public static final int ATTR_SET_8_INDEX_6 = 6;
	public static final int ATTR_SET_15_INDEX_14 = 14;
	public static final int ATTR_SET_3_INDEX_2 = 2;
	public static final int ATTR_SET_8_INDEX_7 = 7;
	public static final int ATTR_SET_15_INDEX_15 = 15;
	public static final int ATTR_SET_8_INDEX_8 = 8;
	public static final int ATTR_SET_15_INDEX_16 = 16;
	/**
	 * Twenty-nine values in ascending order; 2130969428, the last, is also the last entry of
	 * ATTR_SET_4 and of ATTR_SET_12.
	 */
	public static final int[] ATTR_SET_1 = new int[] {
		2130968661,
		2130968662,
		2130968663,
		2130968714,
		2130968715,
		2130968716,
		2130968717,
		2130968718,
		2130968719,
		2130968733,
		2130968745,
		2130968746,
		2130968762,
		2130968798,
		2130968799,
		2130968800,
		2130968801,
		2130968803,
		2130968808,
		2130968818,
		2130968898,
		2130969315,
		2130969343,
		2130969347,
		2130969348,
		2130969385,
		2130969388,
		2130969419,
		2130969428
	};
	/**
	 * A single value, read through ATTR_SET_2_INDEX_0.
	 */
	public static final int[] ATTR_SET_2 = new int[] {
		16842931
	};
	/**
	 * Three values; ATTR_SET_3_INDEX_0 to ATTR_SET_3_INDEX_2 name every position.
	 */
	public static final int[] ATTR_SET_3 = new int[] {
		16843071,
		2130969248,
		2130969249
	};
	/**
	 * Six values. Five of them, 2130968661, 2130968662, 2130968798, 2130969388 and 2130969428,
	 * also appear in ATTR_SET_1 at positions 0, 1, 13, 26 and 28.
	 */
	public static final int[] ATTR_SET_4 = new int[] {
		2130968661,
		2130968662,
		2130968691,
		2130968798,
		2130969388,
		2130969428
	};
	/**
	 * Eighteen values in ascending order; the ATTR_SET_5_INDEX constants name positions from 0 up
	 * to the last one, 17.
	 */
	public static final int[] ATTR_SET_5 = new int[] {
		16842994,
		2130968678,
		2130968679,
		2130968684,
		2130968722,
		2130968889,
		2130968890,
		2130969192,
		2130969202,
		2130969216,
		2130969218,
		2130969234,
		2130969237,
		2130969238,
		2130969239,
		2130969240,
		2130969372,
		2130969373
	};
	/**
	 * The largest array, with 121 values in ascending order; its index constants jump from
	 * position 1 to 80, then run from 111 to 120.
	 */
	public static final int[] ATTR_SET_6 = new int[] {
		16842839,
		16842926,
		2130968604,
		2130968605,
		2130968606,
		2130968607,
		2130968608,
		2130968609,
		2130968610,
		2130968611,
		2130968612,
		2130968613,
		2130968614,
		2130968615,
		2130968616,
		2130968618,
		2130968619,
		2130968620,
		2130968621,
		2130968622,
		2130968623,
		2130968624,
		2130968625,
		2130968626,
		2130968627,
		2130968628,
		2130968629,
		2130968630,
		2130968631,
		2130968632,
		2130968633,
		2130968634,
		2130968637,
		2130968638,
		2130968639,
		2130968640,
		2130968641,
		2130968653,
		2130968670,
		2130968672,
		2130968673,
		2130968674,
		2130968675,
		2130968676,
		2130968680,
		2130968681,
		2130968686,
		2130968687,
		2130968696,
		2130968697,
		2130968698,
		2130968699,
		2130968700,
		2130968701,
		2130968702,
		2130968703,
		2130968704,
		2130968705,
		2130968721,
		2130968742,
		2130968743,
		2130968744,
		2130968747,
		2130968749,
		2130968756,
		2130968757,
		2130968759,
		2130968760,
		2130968761,
		2130968800,
		2130968807,
		2130968887,
		2130968888,
		2130968891,
		2130968892,
		2130968893,
		2130968894,
		2130968895,
		2130968896,
		2130968897,
		2130969330,
		2130969331,
		2130969332,
		2130969342,
		2130969344,
		2130969351,
		2130969352,
		2130969353,
		2130969354,
		2130969364,
		2130969365,
		2130969366,
		2130969367,
		2130969376,
		2130969377,
		2130969392,
		2130969399,
		2130969400,
		2130969401,
		2130969402,
		2130969403,
		2130969404,
		2130969405,
		2130969406,
		2130969407,
		2130969408,
		2130969429,
		2130969430,
		2130969431,
		2130969432,
		2130969450,
		2130969459,
		2130969460,
		2130969461,
		2130969462,
		2130969463,
		2130969464,
		2130969465,
		2130969466,
		2130969467,
		2130969468
	};
	/**
	 * Six values, each named by ATTR_SET_7_INDEX_0 to ATTR_SET_7_INDEX_5. Five of them also appear
	 * in ATTR_SET_8, where 16842766 sits at position 1 instead of 0.
	 */
	public static final int[] ATTR_SET_7 = new int[] {
		16842766,
		16842960,
		16843156,
		16843230,
		16843231,
		16843232
	};
	/**
	 * Twenty-three values; the constants name positions 0 to 15 and then 21.
	 */
	public static final int[] ATTR_SET_8 = new int[] {
		16842754,
		16842766,
		16842960,
		16843014,
		16843156,
		16843230,
		16843231,
		16843233,
		16843234,
		16843235,
		16843236,
		16843237,
		16843375,
		2130968617,
		2130968635,
		2130968636,
		2130968644,
		2130968713,
		2130968804,
		2130968805,
		2130969317,
		2130969368,
		2130969433
	};
	/**
	 * Nine values, with constants only for positions 1, 5, 6 and 7. Position 0 holds 16842926,
	 * which is also position 1 of ATTR_SET_6.
	 */
	public static final int[] ATTR_SET_9 = new int[] {
		16842926,
		16843052,
		16843053,
		16843054,
		16843055,
		16843056,
		16843057,
		2130969346,
		2130969383
	};
	/**
	 * One value, read through ATTR_SET_10_INDEX_0.
	 */
	public static final int[] ATTR_SET_10 = new int[] {
		2130969213
	};
	/**
	 * Nine values; constants name positions 3, 4, 7 and 8, with position 7 holding 2130969307.
	 */
	public static final int[] ATTR_SET_11 = new int[] {
		2130969281,
		2130969282,
		2130969283,
		2130969284,
		2130969285,
		2130969286,
		2130969287,
		2130969307,
		2130969308
	};
	/**
	 * Four values, all named by ATTR_SET_12_INDEX_0 to ATTR_SET_12_INDEX_3; the last two also end
	 * ATTR_SET_4.
	 */
	public static final int[] ATTR_SET_12 = new int[] {
		2130969256,
		2130969260,
		2130969388,
		2130969428
	};
	/**
	 * Nine values, each with an ATTR_SET_13_INDEX constant from 0 to 8.
	 */
	public static final int[] ATTR_SET_13 = new int[] {
		2130969215,
		2130969246,
		2130969252,
		2130969259,
		2130969261,
		2130969263,
		2130969269,
		2130969271,
		2130969311
	};
	/**
	 * Two values, at positions 0 and 1.
	 */
	public static final int[] ATTR_SET_14 = new int[] {
		2130969137,
		2130969138
	};
	/**
	 * Thirty-one values. Positions 5 to 10 hold 2130968714 to 2130968719, the same run that sits
	 * at positions 3 to 8 of ATTR_SET_1.
	 */
	public static final int[] ATTR_SET_15 = new int[] {
		16842927,
		16843072,
		2130968677,
		2130968692,
		2130968693,
		2130968714,
		2130968715,
		2130968716,
		2130968717,
		2130968718,
		2130968719,
		2130968898,
		2130968899,
		2130968901,
		2130969217,
		2130969303,
		2130969313,
		2130969314,
		2130969343,
		2130969385,
		2130969386,
		2130969387,
		2130969419,
		2130969420,
		2130969421,
		2130969422,
		2130969423,
		2130969424,
		2130969425,
		2130969426,
		2130969427
	};
}

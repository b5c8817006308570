/*
 * Holds arrays of attribute ids for styled-attribute lookups: four arrays of literal ids, and four
 * fields set to the generated R.styleable arrays of custom views. Those four are the same array
 * objects as the R fields, not copies.
 */
package app.main;

import com.lanretro.joulebug.R;

public final class StyleableAttributes {

	public static final int[] singleAttrs = {
		2130969000,
	};
	public static final int[] listAttrs = {
		2130969184,
		2130969197,
		2130969290,
		2130969291,
		2130969294,
	};
	public static final int[] viewAttrs = {
		2130968617,
		2130968622,
		2130968671,
		2130968806,
		2130968868,
		2130968992,
		2130969494,
	};
	public static final int[] buttonAttrs = {
		2130968861,
		2130968904,
		2130969363,
		2130969444,
		2130969451,
	};

	// The views' own attribute sets, as declared in res/values/attrs.xml.
	public static final int[] tickerView = R.styleable.TickerView;
	public static final int[] colorTextSwitcher = R.styleable.ColorTextSwitcher;
	public static final int[] circularProgressBar = R.styleable.CircularProgressBar;
	public static final int[] CHALLENGE_GOAL_METER = R.styleable.ChallengeGoalMeter;
}

package by.briretor.kingsquare.view;

/**
 * Direction given to PageAnimator.navigate; only these two values exist.
 */
public enum PageAnimator$Direction {
	RIGHT, LEFT
}

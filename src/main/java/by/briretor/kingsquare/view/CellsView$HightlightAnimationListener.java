package by.briretor.kingsquare.view;

/**
 * Callbacks for the highlight animation, at its start and each step.
 */
public interface CellsView$HightlightAnimationListener {

	public abstract void onHighlightStart();

	public abstract void onHighlightStep(int i);
}

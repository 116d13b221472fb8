package by.briretor.kingsquare.view;

/**
 * Gets column x and row y of a tapped empty cell or the placed letter.
 */
public interface CellsView$OnEmptyPositionClickListener {

	public abstract void onEmptyPositionClick(int x, int y);
}

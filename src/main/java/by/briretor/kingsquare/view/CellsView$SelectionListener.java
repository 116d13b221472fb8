package by.briretor.kingsquare.view;

/**
 * Told when a letter path is extended, its selection tapped or dropped.
 */
public interface CellsView$SelectionListener {

	public abstract void onSelectionReset();

	public abstract void onSelectedTapped();

	public abstract void onLetterSelected(char letter);

}

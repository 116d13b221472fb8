/*
 * Receives the letter a player picks for an empty field cell.
 */
package by.briretor.kingsquare.pages;

public interface LetterChoiceListener {

    void onSetUserLetter(char letter);

}

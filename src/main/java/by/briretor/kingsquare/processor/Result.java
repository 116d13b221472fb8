package by.briretor.kingsquare.processor;

/**
 * The computer's move, created by the native solve: the new letter at (x, y) and the word's cells
 * in reading order. x and the wordX entries are row indices, y and the wordY entries column
 * indices (letters[x][y]).
 */
public class Result {
    private final String word;
    private final String letter;
    private final int x;
    private final int y;
    private final int[] wordX;
    private final int[] wordY;

    public Result(String word, String letter, int x, int y, int[] wordX, int[] wordY) {
        this.word = word;
        this.letter = letter;
        this.x = x;
        this.y = y;
        this.wordX = wordX;
        this.wordY = wordY;
    }

    public String getWord() {
        return word;
    }

    public String getLetter() {
        return letter;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int[] getWordX() {
        return wordX;
    }

    public int[] getWordY() {
        return wordY;
    }
}

package by.briretor.balda.common;

import java.io.Serializable;

/**
 * One move: the letter put at column x, row y, and the word read along the cells
 * (wordX[i], wordY[i]).
 */
public class MoveInfo implements Serializable {

	private static final long serialVersionUID = -2394127016582039418L;
	
	private String word;
	private String letter;
	private int x;
	private int y;
	private int[] wordX;
	private int[] wordY;
	
	public MoveInfo() {}
	
	public MoveInfo(String word, String letter, int x, int y, int[] wordX, int[] wordY) {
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

	public void setWord(String word) {
		this.word = word;
	}

	public String getLetter() {
		return letter;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int[] getWordX() {
		return wordX;
	}

	public void setWordX(int[] wordX) {
		this.wordX = wordX;
	}

	public int[] getWordY() {
		return wordY;
	}

	public void setWordY(int[] wordY) {
		this.wordY = wordY;
	}
}

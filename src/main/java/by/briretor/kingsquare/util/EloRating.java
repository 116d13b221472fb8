/*
 * Returns the first player's Elo rating after one game against the second, judged only by which
 * score is higher.
 */
package by.briretor.kingsquare.util;

public class EloRating {
	public static int calcRating(int elo1, int score1, int elo2, int score2) {
		// Expected score; e.g. 1600 against 1400 gives 0.76, so a win adds round(15 × 0.24) = 4.
		double e1 = 1.0 / (1 + Math.pow(10.0, (elo2 - elo1) / 400.0));
		double k1 = getK(elo1);
		
		double result;
		if (score1 > score2) {
			result = 1;
		} else if (score1 < score2){
			result = 0;
		} else {
			result = 0.5;
		}
		
		double deltaScore = k1 * (result - e1);
		return elo1 + (int) Math.round(deltaScore);
	}
	
	private static int getK(int elo) {
		return elo >= 2400 ? 10 : 15;
	}
}

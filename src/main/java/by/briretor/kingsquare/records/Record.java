package by.briretor.kingsquare.records;

import java.util.Date;

/**
 * One local record: the score of a won game and when it was saved.
 */
public class Record
{

	private int score;
	
	private Date date;
	
	public int getScore()
	{
		return score;
	}
	
	public void setScore(int score)
	{
		this.score = score;
	}
	
	public Date getDate()
	{
		return date;
	}
	
	public void setDate(Date date)
	{
		this.date = date;
	}
}

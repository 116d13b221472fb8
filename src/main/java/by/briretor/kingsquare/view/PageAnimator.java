/*
 * Navigation contract for pages: moving to a page class in a left or right direction with data,
 * handling back with a result, and exposing the current page and page stack.
 */
package by.briretor.kingsquare.view;

import android.os.Bundle;

import by.briretor.kingsquare.pages.Page;
import by.briretor.kingsquare.pages.PageStack;

public interface PageAnimator {

	public abstract boolean handleBack(Bundle result);

	public abstract void navigate(Class dest, Direction direction,
			Bundle data);

	public abstract Page getCurrentPage();

	public abstract PageStack getPageStack();

	public enum Direction {
		RIGHT, LEFT
	}
}

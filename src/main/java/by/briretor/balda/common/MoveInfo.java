package by.briretor.balda.common;

import java.io.Serializable;

/**
 * One move, as MakeMoveMessage and OpponentMadeMoveMessage hold it.
 */
public class MoveInfo implements Serializable {

	private static final long serialVersionUID = 8374007702960731236L;
}

/*
 * Two languages a game can use: Russian and English.
 */
package by.briretor.balda.domain;

public enum Language {
	RUSSIAN, ENGLISH
}

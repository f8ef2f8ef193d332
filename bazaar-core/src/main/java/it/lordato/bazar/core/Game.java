/*
 * A plain holder for one game's name, score text and icon, filled in through setters. Each field
 * stays null until it is set.
 */
package it.lordato.bazar.core;

import android.graphics.Bitmap;

/**
 * A game with the user's score, as listed by the game scores screen.
 */
public class Game {

	private String name;

	/**
	 * The score as the graph answer gives it, kept as text.
	 */
	private String score;

	private Bitmap icon;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
}

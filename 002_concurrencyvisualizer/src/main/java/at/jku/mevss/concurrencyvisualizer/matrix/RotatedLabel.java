/*
 * Paints a Swing label's text turned a quarter-turn counterclockwise and moved down by a fixed
 * offset. While painting, a flag makes the size getters report width and height swapped, so the
 * label lays out its text in the rotated frame.
 */
package at.jku.mevss.concurrencyvisualizer.matrix;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

/**
 * A rotated label.
 */
public class RotatedLabel extends JLabel {
	
	private final int verticalShift; 
	private boolean rotated = false;
	
	/**
	 * Creates a new rotated label.
	 * @param text the text to display.
	 * @param verticalShift the vertical shift.
	 */
	public RotatedLabel(String text, int verticalShift) {
		super(text);
		this.verticalShift = verticalShift;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if (rotated) {
			return new Dimension(d.height, d.width);
		}
		return d;
	}

	@Override
	public Dimension getSize() {
		Dimension d = super.getSize();
		if (rotated) {
			return new Dimension(d.height, d.width);
		}
		return d;
	}

	@Override
	public int getHeight() {
		return getSize().height;
	}

	@Override
	public int getWidth() {
		return getSize().width; 
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		// Translate before rotating: the -90 degree rotation puts the text at negative y, and the
		// shift brings it back into view.
		g2.translate(0, verticalShift);
		g2.rotate(Math.toRadians(-90));
		// Only while the superclass paints does the swap apply; resetting afterwards restores the
		// real size for every other caller.
		rotated = true;
		super.paintComponent(g2);
		rotated = false;
	}
	
}

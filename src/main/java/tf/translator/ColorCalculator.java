/*
 * Paints a 1000 by 200 always-on-top window with one 1-pixel column per x position, each colored
 * by calcColor with x/1000 as fraction, so the strip fades from red through yellow to green.
 */
package tf.translator;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class ColorCalculator {

	public static void main(String[] args) {
		JFrame f = new JFrame();
		f.setSize(1000, 200);
		f.setContentPane(new JPanel() {
			private static final long serialVersionUID = 1L;
			@Override
			public void paint(Graphics g) {
				super.paint(g);
				for(int i = 0; i < 1000; i++)
				{
					g.setColor(calcColor(i/(1000f)));
					g.drawRect(i, 0, 1, 200);
				}
			}
		});
		f.setLocation(100, 350);
		f.setAlwaysOnTop(true);
		f.setVisible(true);
	}

	/**
	 * Red stays 255 while green climbs up to 0.5, then green stays 255 while red falls; 0.25 gives
	 * (255,127,0) and 0.75 gives (127,255,0).
	 */
	public static Color calcColor(Float f)
	{
		int r,g,b;
		b = 0;
		if(f < 0.5) 
		{
			r = 255;
			g = (int) ((f) * 510);
		}
		else 
		{
			g = 255;
			r = (int) (255 - ((f - 0.5) * 510));
		}
		return new Color(r,g,b);
	}
}

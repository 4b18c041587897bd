/*
 * Loads the image at a resource path when built; an IOException is printed and leaves the image
 * null.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * An image the offer screens load before a purchase is sent.
 */
public final class SpriteSheet
{
	private Image image;

	public SpriteSheet(final WaterMid midlet, final String path) {
		try {
			this.image = Image.createImage(path);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}

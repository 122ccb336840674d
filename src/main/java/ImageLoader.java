import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
	/**
	 * Carga una imagen PNG de los recursos
	 * 
	 * @param path
	 *            ruta del recurso
	 * @return la imagen
	 * @throws IOException
	 *             si el recurso no existe o no es una imagen
	 */
	public static Image loadImage(String path) throws IOException
	{
		return Image.createImage(path);
	}
}

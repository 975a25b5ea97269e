/*
 * Loads, resizes and encodes images with ImageIO and Java 2D. The scale methods keep the aspect
 * ratio of the source.
 */
package lorlatia.commons.utils

import javax.imageio.ImageIO
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage

class ImageUtils {

    static BufferedImage load(String pathname) {
        // ImageIO.read returns null instead of throwing when no installed reader recognises the
        // file, so this check turns that case into an IOException naming the path.
        BufferedImage image = ImageIO.read(new File(pathname))
        if (image == null) {
            throw new IOException("Not a readable image: ${pathname}")
        }
        return image
    }

    static BufferedImage resize(BufferedImage image, Integer width, Integer height) {
        // An ARGB canvas keeps any transparency of the source. Drawing into the exact width and
        // height stretches the image and ignores its ratio.
        BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        Graphics2D graphics = resized.createGraphics()
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        graphics.drawImage(image, 0, 0, width, height, null)
        graphics.dispose()
        return resized
    }

    static BufferedImage scaleWidth(BufferedImage image, Integer width) {
        // The height follows the source ratio. A 40x20 source scaled to width 20 gives 20*20/40 =
        // 10. The max with 1 keeps a very wide image from getting a zero height, which
        // BufferedImage rejects.
        return resize(image, width, Math.max(1, Math.round(image.height * width / image.width) as int))
    }

    static BufferedImage scaleHeight(BufferedImage image, Integer height) {
        return resize(image, Math.max(1, Math.round(image.width * height / image.height) as int), height)
    }

    static byte[] toByteArray(BufferedImage image, ImageUtilsFormat format) {
        ByteArrayOutputStream os = new ByteArrayOutputStream()
        // The enum constant's name, such as PNG, is the format name passed to ImageIO.
        ImageIO.write(image, format.name(), os)
        return os.toByteArray()
    }

}

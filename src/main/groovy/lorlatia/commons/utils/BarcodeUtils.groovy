/*
 * Draws barcodes and 2D codes with ZXing at the requested width and height. A code that ZXing
 * refuses for its format throws.
 */
package lorlatia.commons.utils

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.client.j2se.MatrixToImageWriter

import java.awt.image.BufferedImage

/**
 * Each public method only picks the BarcodeFormat and hands the code and the requested pixel size
 * unchanged to generate, so all formats share one drawing path.
 */
class BarcodeUtils {

    /**
     * The spec reads an image from this method back to its 13-digit code, and a code with letters
     * makes ZXing throw IllegalArgumentException.
     */
    static BufferedImage generateEAN13(String code, Integer width, Integer height) {
        return generate(code, BarcodeFormat.EAN_13, width, height)
    }

    static BufferedImage generateUPCA(String code, Integer width, Integer height) {
        return generate(code, BarcodeFormat.UPC_A, width, height)
    }

    static BufferedImage generateCode128(String code, Integer width, Integer height) {
        return generate(code, BarcodeFormat.CODE_128, width, height)
    }

    static BufferedImage generateITF(String code, Integer width, Integer height) {
        return generate(code, BarcodeFormat.ITF, width, height)
    }

    static BufferedImage generateDataMatrix(String code, Integer width, Integer height) {
        return generate(code, BarcodeFormat.DATA_MATRIX, width, height)
    }

    static BufferedImage generateQRCode(String code, Integer width, Integer height) {
        return generate(code, BarcodeFormat.QR_CODE, width, height)
    }

    private static BufferedImage generate(String code, BarcodeFormat format, Integer width, Integer height) {
        // ZXing's encode builds a BitMatrix of dark and light modules, or throws when the content
        // does not fit the format. MatrixToImageWriter then paints that matrix as a black-on-white
        // image.
        return MatrixToImageWriter.toBufferedImage(new MultiFormatWriter().encode(code, format, width, height))
    }

}

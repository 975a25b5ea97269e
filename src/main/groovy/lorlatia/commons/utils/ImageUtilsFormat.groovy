/*
 * The image formats that ImageUtils encodes, each named as ImageIO knows it.
 */
package lorlatia.commons.utils

enum ImageUtilsFormat {

    PNG

}

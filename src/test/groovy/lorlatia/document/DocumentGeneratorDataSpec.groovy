/*
 * Tests DocumentGeneratorData without a service or datastore. Spock builds a fresh instance for
 * each feature, so every feature starts from a new data object for the invoice template. The
 * features check that fields and table records only accept strings, that barcode images decode
 * back to their code, and that scaled images carry their size. The decode helper reads the stored
 * image bytes and lets ZXing find the format on its own.
 */
package lorlatia.document

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import lorlatia.exceptions.LorlatiaException
import spock.lang.Specification

import javax.imageio.ImageIO

class DocumentGeneratorDataSpec extends Specification {

    DocumentGeneratorData data = new DocumentGeneratorData('invoice')

    String decode(String name) {
        def image = ImageIO.read(new ByteArrayInputStream(data.images[name].imageByteArray))
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).text
    }

    void 'fields and table records must be strings, and a table is replaced by name'() {
        data.fields = [customer: 'ACME']

        when:
        data.fields = [customer: 'X', total: 12]
        then:
        thrown(LorlatiaException)
        // The rejected assignment leaves the earlier fields as they were, with no partial update.
        data.fields == [customer: 'ACME']

        when:
        data.addTable('items', [[name: 'Pen', price: 1.5]])
        then:
        thrown(LorlatiaException)

        when:
        data.addTable('items', [[name: 'Pen', price: '1.50']])
        data.addTable('items', [[name: 'Book', price: '12']])
        // Adding a table under an existing name replaces its records instead of appending to them.
        then:
        data.tables.items == [[name: 'Book', price: '12']]
    }

    void 'barcodes read back to their code, and a code that the format refuses throws'() {
        when:
        data.addImageQRCode('qr', 'https://acme.example/7', 120, 120)
        data.addImageEAN13('ean', '4006381333931', 200, 80)
        then:
        decode('qr') == 'https://acme.example/7'
        decode('ean') == '4006381333931'

        when:
        data.addImageEAN13('bad', 'ABC', 200, 80)
        // ZXing's IllegalArgumentException reaches the caller as it is, not wrapped in
        // LorlatiaException.
        then:
        thrown(IllegalArgumentException)
    }

    void 'a scaled image keeps its ratio and size, a plain one has no size'() {
        when:
        data.addImageScaleWidth('scaled', 'src/test/resources/data/logo.png', 20)
        data.addImage('plain', 'src/test/resources/data/logo.png')
        then:
        data.images.scaled.getWidth(null) == 20f
        data.images.scaled.getHeight(null) == 10f
        data.images.plain.getWidth(null) == null
    }

}

/*
 * Tests DocumentGeneratorService end to end against the templates under src/test/resources/data,
 * using a datastore and service that are shared by the whole spec and built through
 * DocumentExample. Before each feature, setup resets the tenant property, because one feature
 * switches it to other tenants. render forces docx output and parses the bytes back with POI, and
 * the PDF feature reads its output with PdfReader. The features cover the plug-in descriptor,
 * template listing per tenant, field escaping, table rows, images, localized templates, document
 * metadata, closing files when generation fails, and template rewriting.
 */
package lorlatia.document

import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import groovy.xml.XmlSlurper
import lorlatia.DocumentExample
import lorlatia.LorlatiaDocumentGrailsPlugin
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.grails.datastore.mapping.multitenancy.resolvers.SystemPropertyTenantResolver
import org.grails.orm.hibernate.HibernateDatastore
import spock.lang.Shared
import spock.lang.Specification

import javax.imageio.ImageIO
import java.nio.file.Files

class DocumentGeneratorServiceSpec extends Specification {

    static final String DATA = 'src/test/resources/data'

    /**
     * Shared fields are set up once, in order, so the datastore and tenant property exist before
     * the service is created.
     */
    @Shared HibernateDatastore datastore = DocumentExample.startDatastore('acme')
    @Shared DocumentGeneratorService service = DocumentExample.startService(DATA)

    void cleanupSpec() {
        datastore.close()
    }

    void setup() {
        // The tenant-listing feature leaves the property on another tenant, so resetting it here
        // keeps the features independent of their order.
        System.setProperty(SystemPropertyTenantResolver.PROPERTY_NAME, 'acme')
    }

    XWPFDocument render(DocumentGeneratorData data) {
        // Turning PDF off makes the output a docx that XWPFDocument can parse.
        data.pdf = false
        ByteArrayOutputStream os = new ByteArrayOutputStream()
        service.generateDocument(os, data)
        return new XWPFDocument(new ByteArrayInputStream(os.toByteArray()))
    }

    // Open file descriptors of this process that point at the file (Linux)
    static int handlesTo(String path) {
        String target = new File(path).canonicalPath
        // On Linux each /proc/self/fd entry is a link to a file this process has open. An entry
        // that disappears while the list is read throws and counts as no match, so a result of 0
        // means no open handle to the file.
        return new File('/proc/self/fd').listFiles().count { File fd ->
            try { Files.readSymbolicLink(fd.toPath()).toString() == target } catch (IOException ignored) { false }
        }
    }

    DocumentGeneratorData invoice(String language = 'en') {
        // The arguments use DocumentExample's name=value format. The ampersand in the customer
        // name checks escaping.
        return DocumentExample.buildData('invoice', language, ['customer=A & B', 'date=2026-12-24', 'items=Pen:1.50,Book:12'])
    }

    void 'the descriptor names the plug-in class, which has no beans of its own'() {
        def xml = new XmlSlurper().parse(getClass().getResource('/META-INF/grails-plugin.xml').openStream())
        def plugin = Class.forName(xml.type.text()).getDeclaredConstructor().newInstance()

        expect:
        plugin instanceof LorlatiaDocumentGrailsPlugin
        xml.@name == LorlatiaDocumentGrailsPlugin.NAME
        xml.@grailsVersion == plugin.grailsVersion
        // doWithSpring returns a closure, and a null result from calling it means the plug-in
        // defines no beans.
        plugin.doWithSpring().call() == null
    }

    void 'templates are listed per tenant'() {
        expect:
        service.listAvailableTemplates() == ['invoice', 'invoice_it']
        System.setProperty(SystemPropertyTenantResolver.PROPERTY_NAME, 'beta')
        service.listAvailableTemplates() == ['letter']
        System.setProperty(SystemPropertyTenantResolver.PROPERTY_NAME, 'nobody')
        service.listAvailableTemplates() == []
    }

    void 'a docx holds the escaped fields, every table row and the new image'() {
        DocumentGeneratorData data = invoice()
        data.addImage('image1', "$DATA/logo.png")
        XWPFDocument doc = render(data)
        def picture = doc.paragraphs*.runs.flatten()*.embeddedPictures.flatten()*.pictureData

        expect:
        doc.paragraphs*.text.contains('Customer: A & B')
        // The header row is followed by one row per item, in the given order.
        doc.tables[0].rows*.getCell(0)*.text == ['Item', 'Pen', 'Book']
        doc.tables[0].rows*.getCell(1)*.text == ['Price', '1.50', '12']
        picture.size() == 1
        // The body holds exactly one picture, and its stored image is 40 pixels wide.
        ImageIO.read(new ByteArrayInputStream(picture[0].data)).width == 40
    }

    void 'a document written to a path is complete'() {
        File file = File.createTempFile('invoice', '.docx')
        DocumentGeneratorData data = invoice()
        data.pdf = false
        // The path form of generateDocument writes the whole file before returning, so reading it
        // back right away finds the content.
        service.generateDocument(file.path, data)

        expect:
        new XWPFDocument(file.newInputStream()).paragraphs*.text.contains('Date: 2026-12-24')
    }

    void 'the output and template files are closed when the template is not a docx'() {
        File dataDir = Files.createTempDirectory('data').toFile()
        // The template goes where the service looks for the current tenant: dataDir, then the
        // tenant, then private/document/templates.
        File broken = new File(dataDir, 'acme/private/document/templates/broken.docx')
        broken.parentFile.mkdirs()
        broken.text = 'not a docx'
        File output = File.createTempFile('broken', '.docx')
        DocumentGeneratorData data = DocumentExample.buildData('broken', 'en', [])

        when:
        DocumentExample.startService(dataDir.path).generateDocument(output.path, data)

        then:
        thrown(Exception)
        // Zero handles to both files means the service closed the output and the template even
        // though it threw.
        handlesTo(output.path) == 0
        handlesTo(broken.path) == 0
    }

    void 'the language picks a localized template or falls back to the base one'() {
        expect:
        render(invoice(language)).paragraphs[0].text == title

        where:
        language | title
        'it'     | 'Fattura'
        'de'     | 'Invoice'
    }

    void 'a PDF holds the text and the title'() {
        DocumentGeneratorData data = invoice()
        data.title = 'Invoice 7'
        ByteArrayOutputStream os = new ByteArrayOutputStream()
        // pdf is left at its default here, and the feature expects PDF bytes from it.
        service.generateDocument(os, data)
        PdfReader reader = new PdfReader(os.toByteArray())

        expect:
        new String(os.toByteArray(), 0, 4) == '%PDF'
        new PdfTextExtractor(reader).getTextFromPage(1).contains('A & B')
        // The title ends up in the PDF's document information dictionary.
        reader.info.Title == 'Invoice 7'
    }

    void 'a docx gets the title in its core properties'() {
        DocumentGeneratorData data = invoice()
        data.title = 'Invoice 7'

        expect:
        render(data).properties.coreProperties.title == 'Invoice 7'
    }

    void 'template rewriting makes a MERGEFIELD in cells and numbers images across paragraphs and tables'() {
        XWPFDocument invoice = new XWPFDocument(new ByteArrayInputStream(service.processTemplateFile("$DATA/acme/private/document/templates/invoice.docx").toByteArray()))
        XWPFDocument letter = new XWPFDocument(new ByteArrayInputStream(service.processTemplateFile("$DATA/beta/private/document/templates/letter.docx").toByteArray()))
        File spaced = File.createTempFile('spaced', '.docx')
        XWPFDocument template = new XWPFDocument()
        XWPFParagraph paragraph = template.createParagraph()
        // The placeholder is split across the runs ' ${cust' and 'omer} ', so rewriting must
        // rejoin the text of those runs into one placeholder.
        ['Dear', ' ${cust', 'omer} ', 'and welcome'].each { paragraph.createRun().setText(it) }
        spaced.withOutputStream { template.write(it) }

        expect:
        invoice.paragraphs[1].runs*.text().contains('${customer}')
        // Inside a table cell the placeholder becomes a MERGEFIELD field code that keeps the
        // table-qualified name.
        invoice.tables[0].rows[1].getCell(0).paragraphs[0].CTP.xmlText().contains(' MERGEFIELD ${items.name} ')
        // Image names are numbered in document order, across paragraphs and tables, as image1 then
        // image2.
        letter.document.xmlText().findAll(/w:name="(image\d)"/) { it[1] } == ['image1', 'image2']
        new XWPFDocument(new ByteArrayInputStream(service.processTemplateFile(spaced.path).toByteArray())).paragraphs[0].text == 'Dear ${customer} and welcome'
    }

}

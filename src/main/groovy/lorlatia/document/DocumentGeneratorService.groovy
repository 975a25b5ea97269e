/*
 * Fills a Word .docx template from the tenant's private template directory and writes the result
 * as .docx or PDF. generateDocument picks a language-specific template, then processTemplateFile
 * rewrites it in memory: FreeMarker expressions split over several runs are joined, those inside
 * table cells become MERGEFIELD fields, and pictures get "image<n>" bookmarks. The rewritten bytes
 * are loaded into XDocReport with the FreeMarker engine and rendered with XML-escaped fields, list
 * tables and images. For PDF, the rendered .docx is converted with PdfConverter and, when metadata
 * is requested, stamped with PdfStamper.
 */
package lorlatia.document

import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.PdfStamper

import fr.opensagres.poi.xwpf.converter.pdf.PdfConverter
import fr.opensagres.poi.xwpf.converter.pdf.PdfOptions
import fr.opensagres.xdocreport.document.IXDocReport
import fr.opensagres.xdocreport.document.registry.XDocReportRegistry
import fr.opensagres.xdocreport.template.IContext
import fr.opensagres.xdocreport.template.TemplateEngineKind
import fr.opensagres.xdocreport.template.formatter.FieldsMetadata
import fr.opensagres.xdocreport.template.freemarker.FreemarkerTemplateEngine

import lorlatia.commons.utils.FileUtils
import lorlatia.tenants.TenantService

import grails.gorm.multitenancy.CurrentTenant

import org.apache.commons.text.StringEscapeUtils
import org.apache.poi.openxml4j.opc.OPCPackage
import org.apache.poi.openxml4j.opc.PackageProperties
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.apache.poi.xwpf.usermodel.XWPFRun
import org.apache.poi.xwpf.usermodel.XWPFTable
import org.apache.poi.xwpf.usermodel.XWPFTableCell
import org.apache.poi.xwpf.usermodel.XWPFTableRow
import org.apache.xmlbeans.impl.xb.xmlschema.SpaceAttribute
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDrawing
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTMarkupRange
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType

@CurrentTenant
class DocumentGeneratorService {

    /**
     * Supplies the private directory that template paths are built from.
     */
    TenantService tenantService
    
    /**
     * Writes the finished document into os and leaves the stream open for the caller.
     */
    void generateDocument(OutputStream os, DocumentGeneratorData documentData) {
        String templatePathname = "${getTemplatesDir()}/${getLocalizedTemplate(documentData)}.docx"
        ByteArrayInputStream is

        ByteArrayOutputStream ostmp = processTemplateFile(templatePathname)
        // Docx properties are written into the rewritten template before rendering; for PDF output
        // they are stamped onto the PDF later instead.
        if (documentData.pdf || !documentData.hasMetadata) {
            is = new ByteArrayInputStream(ostmp.toByteArray())
        } else {
            ostmp = setDocxMetadata(ostmp, documentData)
            is = new ByteArrayInputStream(ostmp.toByteArray())
        }

        IXDocReport document = XDocReportRegistry.getRegistry().loadReport(is, TemplateEngineKind.Freemarker)

        // Collects list and image declarations while the context is filled; it is attached to the
        // report only just before rendering.
        FieldsMetadata metadata = document.createFieldsMetadata()

        IContext context = document.createContext()
        // Values are escaped for XML 1.0 because they land inside document XML, e.g. "A & B"
        // becomes "A &amp; B"; the escaped text is also written back into the caller's map entry.
        documentData.fields.each { field ->
            field.value = StringEscapeUtils.escapeXml10(field.value.toString())
            context.put(field.key, field.value)
        }
        // Null or empty tables are skipped; each record field is declared as a list field such as
        // "items.price" so the template can repeat it per row.
        documentData.tables.each { table ->
            if (table.value) {
                table.value.each { record ->
                    record.each { field ->
                        field.value = StringEscapeUtils.escapeXml10(field.value.toString())
                        metadata.addFieldAsList(table.key + '.' + field.key)
                    }
                }
                context.put(table.key, table.value)
            }
        }
        // Each key is declared as an image field, and its value is passed to the context
        // unchanged.
        documentData.images.each { image ->
            metadata.addFieldAsImage(image.key)
            context.put(image.key, image.value)
        }

        // Engine and metadata must be set before process is called, or list and image fields would
        // not be handled.
        document.templateEngine = new FreemarkerTemplateEngine()
        document.fieldsMetadata = metadata
            
        // PDF output renders the .docx into memory first, because PdfConverter needs a parsed
        // XWPFDocument.
        if (documentData.pdf) {
            ostmp = new ByteArrayOutputStream()
            document.process(context, ostmp)
            is = new ByteArrayInputStream(ostmp.toByteArray())

            PdfOptions options = PdfOptions.create()
            // With metadata, the PDF goes into a buffer so that setPdfMetadata can stamp it into
            // os.
            if (documentData.hasMetadata) {
                ostmp = new ByteArrayOutputStream()
                PdfConverter.getInstance().convert(new XWPFDocument(is), ostmp, options)
                setPdfMetadata(ostmp, documentData, os)
            } else {
                PdfConverter.getInstance().convert(new XWPFDocument(is), os, options)
            }
                
        } else {
            document.process(context, os)
        }
    }

    /**
     * Creates or overwrites the file at the given path and renders into it.
     */
    void generateDocument(String documentPathname, DocumentGeneratorData documentData) {
        File file = new File(documentPathname)
        FileOutputStream os = new FileOutputStream(file)
        try {
            generateDocument(os, documentData)
        } finally {
            os.close()
        }
    }

    /**
     * Returns template base names without extension, e.g. "invoice.docx" becomes "invoice" and
     * "invoice_it.docx" becomes "invoice_it".
     */
    List listAvailableTemplates() {
        List templates = FileUtils.listFiles(getTemplatesDir(), '*.docx')
        return templates*.name.collect { FileUtils.removeExtension(it) }
    }

    String getTemplatesDir() {
        // Plain concatenation, so the private dir is expected to end with a separator.
        return tenantService.getPrivateDir() + 'document/templates/'
    }

    // Uses the "<template>_<language>" template when one exists, the base template otherwise
    private String getLocalizedTemplate(DocumentGeneratorData documentData) {
        String template = documentData.template
        // Example: template "invoice" with language "it" tries "invoice_it" and falls back to
        // "invoice" if no such file is listed; "en" always uses the base name.
        String localizedTemplate = documentData.language != 'en' ? documentData.template + '_' + documentData.language : template
        return localizedTemplate in listAvailableTemplates() ? localizedTemplate : template
    }

    private ByteArrayOutputStream processTemplateFile(String inputPathname) {
        FileInputStream is = new FileInputStream(inputPathname)
        XWPFDocument document = null
        try {
            document = new XWPFDocument(is)
            // Shared by body and table passes, so bookmark numbers are unique across the whole
            // document.
            Integer imageNumber = 0

            for (XWPFParagraph paragraph : document.getParagraphs()) {
                mergeFreemarkerRuns(paragraph, false)
                imageNumber = addBookmarkToImages(paragraph, imageNumber)
            }
        
            // Only tables directly in the body are visited; tables nested inside cells are not reached
            // through cell paragraphs.
            for (XWPFTable table : document.getTables()) {
                for (XWPFTableRow row : table.getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        for (XWPFParagraph paragraph : cell.getParagraphs()) {
                            // Expressions inside table cells become MERGEFIELDs, while body
                            // expressions are only joined into one run.
                            mergeFreemarkerRuns(paragraph, true)
                            imageNumber = addBookmarkToImages(paragraph, imageNumber)
                        }
                    }
                }    
            }
        
            // Closing a ByteArrayOutputStream leaves its buffer readable, so the returned stream still
            // holds the bytes.
            ByteArrayOutputStream os = new ByteArrayOutputStream()
            document.write(os)
            os.flush()
            os.close()
            return os
        } finally {
            document?.close()
            is.close()
        }
    }

    private void processTemplateFile(String inputPathname, String outputPathName) {
        FileOutputStream os = new FileOutputStream(outputPathName)
        try {
            ByteArrayOutputStream baos = processTemplateFile(inputPathname)
            baos.writeTo(os)
            os.flush()
        } finally {
            os.close()
        }
    }
    
    /**
     * Parses a copy of the bytes, sets the core package properties and returns a new buffer.
     */
    private static ByteArrayOutputStream setDocxMetadata(ByteArrayOutputStream baos, DocumentGeneratorData data) {
        ByteArrayOutputStream os = new ByteArrayOutputStream()
        
        XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(baos.toByteArray()))
        
        OPCPackage pkg = document.getPackage()
        PackageProperties props = pkg.getPackageProperties()
        // Only non-empty values are set (Groovy truth), so existing template properties stay when
        // a field is blank.
        data.title ? props.setTitleProperty(data.title) : null
        data.creator ? props.setCreatorProperty(data.creator) : null
        data.description ? props.setDescriptionProperty(data.description) : null
        data.subject ? props.setSubjectProperty(data.subject) : null
        data.keywords ? props.setKeywordsProperty(data.keywords) : null
        data.category ? props.setCategoryProperty(data.category) : null
        data.contentStatus ? props.setContentStatusProperty(data.contentStatus) : null
        data.revision ? props.setRevisionProperty(data.revision) : null
        
        document.write(os)
        os.flush()
        os.close()
        document.close()

        return os
    }

    /**
     * Stamping writes the changed PDF to os.
     */
    private static void setPdfMetadata(ByteArrayOutputStream baos, DocumentGeneratorData data, OutputStream os) {
        PdfReader reader = new PdfReader(baos.toByteArray())
        PdfStamper stamper = new PdfStamper(reader, os)
        Map props = reader.getInfo()
        // getInfo can return null for a PDF without an info dictionary, so an empty map is used
        // instead.
        if (props == null) {
            props = new HashMap()
        }
        data.title ? props.put("Title", data.title) : null
        data.creator ? props.put("Creator", data.creator) : null
        data.description ? props.put("Description", data.description) : null
        data.subject ? props.put("Subject", data.subject) : null
        data.keywords ? props.put("Keywords", data.keywords) : null
        data.category ? props.put("Category", data.category) : null
        data.contentStatus ? props.put("ContentStatus", data.contentStatus) : null
        data.revision ? props.put("Revision", data.revision) : null
        // Title, Creator, Subject and Keywords are standard PDF info keys; the other names are
        // added as custom entries.
        stamper.setInfoDictionary(props)
        stamper.close()
        reader.close()
    }
    
    // Joins a FreeMarker expression split over several runs into its first run,
    // or replaces it with a MERGEFIELD when mergeField is set
    private static void mergeFreemarkerRuns(XWPFParagraph para, Boolean mergeField) {
        List runs = para.getRuns()
        StringBuilder merged = new StringBuilder()
        // Index of the first run of the pending expression, or -1 when none is open.
        int start = -1
        
        for (int i = 0; i < runs.size(); i++) {
            String text = runs[i].text()
            if (text != null) {
                // Once an expression is open, every following run is appended until a closing
                // marker appears.
                if (text.contains('${') || text.contains('[#') || start >= 0) {
                    merged.append(text)
                    if (start == -1) start = i
                    // Example: runs "${cust", "omer.na", "me}" are joined so run 0 holds
                    // "${customer.name}" and runs 1 and 2 end up empty.
                    if (text.contains('}') || text.contains('/#')) {
                        String fullFreemarker = merged.toString()
                        XWPFRun sourceRun = runs[start]

                        // All runs of the expression are cleared, including the first, before the
                        // joined text or the field is written.
                        for (int j = start; j <= i; j++) {
                            runs[j].setText("", 0)
                        }

                        if (mergeField) {
                            // The five new field runs go before the emptied ones, so the loop
                            // skips them and goes on with the next expression of the paragraph.
                            insertMergeField(para, start, fullFreemarker.trim(), sourceRun)
                            i += 5
                        } else {
                            runs[start].setText(fullFreemarker, 0)
                        }
                        merged.setLength(0)
                        start = -1
                    }
                }
            }
        }
    }

    // Inserts the runs of a MERGEFIELD field (begin, instruction, separator, text, end) at the given position
    private static void insertMergeField(XWPFParagraph para, int position, String fieldName, XWPFRun sourceRun) {
        // Each insert goes one index further, keeping the order begin, instruction, separator,
        // text, end that Word needs to read a field.
        XWPFRun runBegin = para.insertNewRun(position)
        copyStyle(sourceRun, runBegin)
        CTR fldBegin = runBegin.getCTR()
        fldBegin.addNewFldChar().setFldCharType(STFldCharType.BEGIN)
        
        position++ 
        XWPFRun runInstr = para.insertNewRun(position)
        copyStyle(sourceRun, runInstr)
        CTR instr = runInstr.getCTR()
        instr.addNewInstrText().setStringValue(" MERGEFIELD ${fieldName} ")
        // Preserve keeps the spaces around the instruction, which XML whitespace handling would
        // otherwise drop.
        instr.getInstrTextArray(0).setSpace(SpaceAttribute.Space.PRESERVE)
        
        position++ 
        XWPFRun runSep = para.insertNewRun(position)
        copyStyle(sourceRun, runSep)
        CTR fldSep = runSep.getCTR()
        fldSep.addNewFldChar().setFldCharType(STFldCharType.SEPARATE)
        
        position++ 
        XWPFRun runText = para.insertNewRun(position)
        copyStyle(sourceRun, runText)
        // Display text shown until the field is updated, here the expression itself.
        runText.setText(fieldName) 
        
        position++
        XWPFRun runEnd = para.insertNewRun(position)
        copyStyle(sourceRun, runEnd)
        CTR fldEnd = runEnd.getCTR()
        fldEnd.addNewFldChar().setFldCharType(STFldCharType.END)
    }

    /**
     * Each inserted field run gets the source run's look, so the field keeps the template's
     * formatting.
     */
    private static void copyStyle(XWPFRun source, XWPFRun target) {
        target.setBold(source.isBold())
        target.setItalic(source.isItalic())
        target.setStrikeThrough(source.isStrikeThrough())
        target.setUnderline(source.getUnderline())
        target.setColor(source.getColor())
        target.setFontFamily(source.getFontFamily())
        Double fontSize = source.getFontSizeAsDouble()
        // Size is copied only when set; intValue drops fractions, e.g. 10.5 becomes 10.
        if (fontSize) target.setFontSize(fontSize.intValue())
        target.setTextPosition(source.getTextPosition())
    }
    
    // Wraps each embedded picture in an "image<n>" bookmark and moves its drawing into a new run
    private static Integer addBookmarkToImages(XWPFParagraph para, Integer imageNumber) {
        List runs = para.getRuns()

        for (int i = 0; i < runs.size(); i++) {
            XWPFRun run = runs[i]
            List pictures = run.getEmbeddedPictures()
            if (!pictures.isEmpty()) {
                // Numbering starts at 1 and carries on from the previous paragraph, giving names
                // "image1", "image2" in document order.
                imageNumber++
                CTP ctp = para.getCTP()
                CTBookmark bookmarkStart = ctp.insertNewBookmarkStart(0)
                bookmarkStart.setId(imageNumber.toBigInteger())
                bookmarkStart.setName("image" + imageNumber)

                // The drawing moves to a new run added at the end of the paragraph; only the first
                // drawing of the run is moved.
                XWPFRun runTo = para.createRun()

                CTR ctrFrom = run.getCTR()
                CTR ctrTo = runTo.getCTR()

                CTDrawing drawingFrom = ctrFrom.getDrawingArray(0)
                CTDrawing drawingTo = drawingFrom.copy()

                // Removing the original drawing leaves a single copy of the picture in the
                // paragraph.
                ctrFrom.removeDrawing(0)

                ctrTo.addNewDrawing().set(drawingTo)
                
                CTMarkupRange bookmarkEnd = ctp.insertNewBookmarkEnd(0)
                bookmarkEnd.setId(imageNumber.toBigInteger())
            }
        }

        // Returned so the caller can pass the running count to the next paragraph.
        return imageNumber
    }
}

/*
 * Collects what fills a document template: string fields, named tables of string records, images
 * wrapped as XDocReport byte-array providers, and optional metadata. Every barcode and file-based
 * image helper produces a BufferedImage and passes it to one addImage overload that encodes PNG
 * bytes. Setting any metadata property raises a flag that callers can read to decide whether to
 * write metadata; nothing resets it. The template and language are fixed at construction, and pdf
 * starts as true.
 */
package lorlatia.document

import fr.opensagres.xdocreport.document.images.ByteArrayImageProvider

import lorlatia.commons.utils.BarcodeUtils
import lorlatia.commons.utils.ImageUtils
import lorlatia.commons.utils.ImageUtilsFormat
import lorlatia.exceptions.LorlatiaException

import java.awt.image.BufferedImage

class DocumentGeneratorData {

    protected Map<String, String> fields = [:]
    protected Map<String, List<Map<String, String>>> tables = [:]
    protected Map<String, ByteArrayImageProvider> images = [:]
    private String template
    private String language

    private Boolean hasMetadata = false
    String title
    String creator
    String description
    String subject
    String keywords
    String category
    String contentStatus
    String revision

    Boolean pdf = true

    DocumentGeneratorData(String template, String language = 'en') {
        this.template = template
        this.language = language
    }

    String getTemplate() {
        return template
    }

    String getLanguage() {
        return language
    }

    /**
     * Checks every value before assigning, so a map with a non-String value throws LorlatiaException
     * and the previous fields stay in place; the given map is stored by reference.
     */
    void setFields(Map<String, String> fields) {
        verifyTypes(fields)
        this.fields = fields
    }

    void addField(String name, String value) {
        fields[name] = value.toString()
    }

    void addTable(String name, List<Map<String, String>> recordset) {
        // Resets the table first, so a second call with the same name replaces the earlier
        // records. Records are checked one by one, so a bad record throws after the records before
        // it have been added.
        tables[name] = []
        for (record in recordset) {
            addTableRecord(name, record)
        }
    }

    private void addTableRecord(String table, Map<String, String> record) {
        verifyTypes(record)
        tables[table].add(record)
    }

    // Every value must be a String
    private verifyTypes(Map map) {
        for (item in map) {
            if (item.value !in String) {
                throw new LorlatiaException("Field '${item.key}' must be of type java.lang.String, is '${item.value.getClass().name}'")
            }
        }
    }

    /**
     * Each barcode helper renders the code at the requested width and height and stores it under
     * the name without an explicit size.
     */
    void addImageEAN13(String name, String code, Integer width, Integer height) {
        addImage(name, BarcodeUtils.generateEAN13(code, width, height))
    }

    void addImageUPCA(String name, String code, Integer width, Integer height) {
        addImage(name, BarcodeUtils.generateUPCA(code, width, height))
    }

    void addImageCode128(String name, String code, Integer width, Integer height) {
        addImage(name, BarcodeUtils.generateCode128(code, width, height))
    }

    void addImageITF(String name, String code, Integer width, Integer height) {
        addImage(name, BarcodeUtils.generateITF(code, width, height))
    }

    void addImageDataMatrix(String name, String code, Integer width, Integer height) {
        addImage(name, BarcodeUtils.generateDataMatrix(code, width, height))
    }

    void addImageQRCode(String name, String code, Integer width, Integer height) {
        addImage(name, BarcodeUtils.generateQRCode(code, width, height))
    }

    /**
     * Scaled and resized images pass originalSize true, so the template receives the computed
     * pixel dimensions as the image size.
     */
    void addImageScaleWidth(String name, String imagePathname, Integer width) {
        addImage(name, ImageUtils.scaleWidth(ImageUtils.load(imagePathname), width), true)
    }

    void addImageScaleHeight(String name, String imagePathname, Integer height) {
        addImage(name, ImageUtils.scaleHeight(ImageUtils.load(imagePathname), height), true)
    }

    void addImage(String name, String imagePathname, Integer width, Integer height) {
        addImage(name, ImageUtils.resize(ImageUtils.load(imagePathname), width, height), true)
    }

    void addImage(String name, String imagePathname, Boolean originalSize = false) {
        addImage(name, ImageUtils.load(imagePathname), originalSize)
    }

    void addImage(String name, BufferedImage image, Boolean originalSize = false) {
        // Images are always stored as PNG bytes. Without originalSize the provider has no explicit
        // size; with it, the pixel dimensions become the size, so a 200x100 image gets 200.0 by
        // 100.0.
        ByteArrayImageProvider imageProvider = new ByteArrayImageProvider(ImageUtils.toByteArray(image, ImageUtilsFormat.PNG))
        if (originalSize) {
            imageProvider.setSize(image.width as Float, image.height as Float)
        }
        // A second image with the same name replaces the first.
        images[name] = imageProvider
    }

    Boolean getHasMetadata() {
        return hasMetadata
    }

    /**
     * Each metadata setter also sets hasMetadata, even when the value assigned is null.
     */
    void setTitle(String title) {
        this.title = title
        hasMetadata = true
    }

    void setCreator(String creator) {
        this.creator = creator
        hasMetadata = true
    }

    void setDescription(String description) {
        this.description = description
        hasMetadata = true
    }

    void setSubject(String subject) {
        this.subject = subject
        hasMetadata = true
    }

    void setKeywords(String keywords) {
        this.keywords = keywords
        hasMetadata = true
    }

    void setCategory(String category) {
        this.category = category
        hasMetadata = true
    }

    void setContentStatus(String contentStatus) {
        this.contentStatus = contentStatus
        hasMetadata = true
    }

    void setRevision(String revision) {
        this.revision = revision
        hasMetadata = true
    }

}

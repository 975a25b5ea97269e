/*
 * Does the part of a Grails host that the plug-in needs, and no more: loads the plug-in descriptor,
 * sets up a GORM datastore with multi-tenancy, creates the plug-in's services and writes one
 * document. Arguments: dataDir tenant template language output [name=value ...]
 */
package lorlatia

import grails.gorm.multitenancy.Tenants
import groovy.xml.XmlSlurper
import lorlatia.document.BootStrap
import lorlatia.document.DocumentGeneratorData
import lorlatia.document.DocumentGeneratorService
import lorlatia.exceptions.LorlatiaException
import lorlatia.tenants.TenantService
import org.grails.datastore.mapping.multitenancy.resolvers.SystemPropertyTenantResolver
import org.grails.orm.hibernate.HibernateDatastore

/**
 * The specs reuse startDatastore, startService and buildData, so the command line and the tests
 * set up the plug-in the same way.
 */
class DocumentExample {

    static HibernateDatastore startDatastore(String tenant) {
        // The resolver reads this property on each Tenants.currentId() call, so setting it again
        // later switches the current tenant.
        System.setProperty(SystemPropertyTenantResolver.PROPERTY_NAME, tenant)
        // The database is an in-memory H2 that is created and dropped with the datastore. The
        // empty class array registers no entity classes, and the discriminator mode sets up
        // multi-tenancy without a database per tenant.
        return new HibernateDatastore([
                'dataSource.url'                            : 'jdbc:h2:mem:lorlatia',
                'dataSource.dbCreate'                       : 'create-drop',
                'grails.gorm.multiTenancy.mode'             : 'DISCRIMINATOR',
                'grails.gorm.multiTenancy.tenantResolverClass': SystemPropertyTenantResolver
        ], new Class[0])
    }

    static DocumentGeneratorService startService(String dataDir) {
        // The service only gets a TenantService, whose dataDir is the root of every tenant's
        // private folder.
        return new DocumentGeneratorService(tenantService: new TenantService(dataDir: dataDir))
    }

    // name=value arguments: items=a:1,b:2 a table, image1=<path> an image, qr=<text> a QR code as
    // image1, title=/creator= metadata, anything else a field
    static DocumentGeneratorData buildData(String template, String language, List<String> pairs) {
        DocumentGeneratorData data = new DocumentGeneratorData(template, language)
        for (String pair : pairs) {
            int eq = pair.indexOf('=')
            // A value below 1 rejects both a missing '=' (-1) and an empty name (0). Only the
            // first '=' splits, so a value may be empty or may itself contain '='.
            if (eq < 1) {
                throw new LorlatiaException("Argument '${pair}' must be name=value")
            }
            String name = pair.substring(0, eq)
            String value = pair.substring(eq + 1)
            switch (name) {
                case 'items':
                    // 'Pen:1.50,Book:12' becomes [[name:'Pen', price:'1.50'], [name:'Book',
                    // price:'12']]. An item without a colon leaves parts[1] null, so its price
                    // becomes ''.
                    data.addTable('items', value.split(',').collect { String item ->
                        List<String> parts = item.split(':', 2) as List
                        [name: parts[0], price: parts[1] ?: '']
                    })
                    break
                case 'image1': data.addImage('image1', value); break
                // qr and image1 both fill the image named image1.
                case 'qr': data.addImageQRCode('image1', value, 120, 120); break
                case 'title': data.title = value; break
                case 'creator': data.creator = value; break
                default: data.addField(name, value)
            }
        }
        return data
    }

    static void main(String[] args) {
        int status = 0
        HibernateDatastore datastore = null
        try {
            if (args.length < 5) {
                throw new LorlatiaException('Usage: dataDir tenant template language output [name=value ...]')
            }
            // The descriptor on the classpath names the plug-in class, which is then created
            // through its no-argument constructor.
            def descriptor = new XmlSlurper().parse(DocumentExample.getResource('/META-INF/grails-plugin.xml').openStream())
            def plugin = Class.forName(descriptor.type.text()).getDeclaredConstructor().newInstance()
            println "Plug-in ${descriptor.@name} ${plugin.version}: ${plugin.title}"

            // The datastore has to exist and the tenant property has to be set before BootStrap
            // runs and before Tenants.currentId() is called.
            datastore = startDatastore(args[1])
            BootStrap bootStrap = new BootStrap()
            // BootStrap.init gets null in place of the argument a host would pass.
            bootStrap.init(null)
            DocumentGeneratorService service = startService(args[0])
            println "Templates of tenant ${Tenants.currentId()}: ${service.listAvailableTemplates()}"

            DocumentGeneratorData data = buildData(args[2], args[3], args.drop(5) as List)
            // The output file name decides the format: a name ending in .pdf gives a PDF, and any
            // other name gives a docx.
            data.pdf = args[4].endsWith('.pdf')
            service.generateDocument(args[4], data)
            println "Written: ${args[4]}"
            bootStrap.destroy()
        } catch (Exception e) {
            System.err.println "Error: ${e.class.name}: ${e.message}"
            status = 1
        } finally {
            // The datastore is closed whether or not generation failed. The exit status is 0 on
            // success and 1 after any Exception.
            datastore?.close()
        }
        System.exit(status)
    }

}

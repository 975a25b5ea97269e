/*
 * Registers an application bootstrap whose startup and shutdown closures do nothing.
 */
package lorlatia.document

import grails.artefact.Artefact

@Artefact("Bootstrap")
class BootStrap {

    def init = { servletContext -> }

    def destroy = {}

}

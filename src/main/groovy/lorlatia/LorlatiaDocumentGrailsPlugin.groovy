/*
 * Registers the document plugin with Grails, declaring its metadata, the accepted Grails versions
 * and the error view kept out of packaging, and turns on Spring scheduling; all its lifecycle
 * hooks are empty.
 */
package lorlatia

import grails.plugins.Plugin

import org.springframework.scheduling.annotation.EnableScheduling

@EnableScheduling
class LorlatiaDocumentGrailsPlugin extends Plugin {

    static final String NAME = 'lorlatia-document'

    def grailsVersion = '7.0.0 > *'
    def pluginExcludes = ['grails-app/views/error.gsp']
    def title = 'Lorlatia Document System'
    def author = 'Jane Doe, John Roe'
    def authorEmail = 'jane.doe@mail.example, john.roe@mail.example'
    def description = 'Lorlatia Document System'
    def profiles = ['web']
    def documentation = 'https://docs.example/docs'
    def version = '1.x-SNAPSHOT'

    @Override
    Closure doWithSpring() {
        // An empty closure, so the plugin defines no Spring beans of its own.
        return { -> }
    }

    @Override
    void doWithDynamicMethods() {

    }

    @Override
    void doWithApplicationContext() {

    }

    @Override
    void onChange(Map<String, Object> event) {

    }

    @Override
    void onConfigChange(Map<String, Object> event) {

    }

    @Override
    void onShutdown(Map<String, Object> event) {

    }

}

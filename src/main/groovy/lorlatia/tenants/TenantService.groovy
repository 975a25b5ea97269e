/*
 * Gives each tenant its own folder under dataDir, the current tenant taken from GORM.
 */
package lorlatia.tenants

import grails.gorm.multitenancy.Tenants

class TenantService {

    /**
     * Root folder of all tenants' data, set by the host.
     */
    String dataDir

    String getPrivateDir() {
        return "${dataDir}/${Tenants.currentId()}/private/"
    }

}

// Stand-in of the platform's provider service: the provider of the current user.
package org.cyberix.service.crm.impl;

import org.cyberix.host.Host;
import org.cyberix.model.crm.Provider;
import org.cyberix.service.base.BusinessService;

public class ProviderService extends BusinessService<Provider> {

    /** The current user's provider: its row when there is one, else a provider of that code. */
    public Provider getProvider() {
        String code = Host.currentUser().getProviderCode();
        Provider provider = findByCode(code);
        if (provider == null) {
            provider = new Provider();
            provider.setCode(code);
        }
        return provider;
    }
}

// Stand-in of the platform's title service.
package org.cyberix.service.catalog.impl;

import org.cyberix.model.shared.Title;
import org.cyberix.service.base.BusinessService;

public class TitleService extends BusinessService<Title> {
}

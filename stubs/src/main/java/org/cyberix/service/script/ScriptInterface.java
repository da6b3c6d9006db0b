// Stand-in of the platform's script interface.
package org.cyberix.service.script;

import java.util.Map;

import org.cyberix.admin.exception.BusinessException;

public interface ScriptInterface {

    void execute(Map<String, Object> context) throws BusinessException;
}

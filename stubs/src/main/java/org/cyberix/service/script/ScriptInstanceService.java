// Stand-in of the platform's script runner: a script code is the name of the script's class.
package org.cyberix.service.script;

import java.util.Map;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.host.Host;
import org.cyberix.model.scripts.ScriptInstance;
import org.cyberix.service.base.BusinessService;

public class ScriptInstanceService extends BusinessService<ScriptInstance> {

    /** A new instance of the script class that the code names, its injected fields filled. */
    public ScriptInterface getScriptInstance(String scriptCode) {
        try {
            ScriptInterface script = (ScriptInterface) Class.forName(scriptCode, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
            Host.inject(script);
            return script;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new BusinessException("Script " + scriptCode + " not found", e);
        }
    }

    /** Runs the script of that code on the context and returns the context. */
    public Map<String, Object> execute(String scriptCode, Map<String, Object> context) {
        getScriptInstance(scriptCode).execute(context);
        return context;
    }
}

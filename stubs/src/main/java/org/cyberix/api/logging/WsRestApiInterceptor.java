// Stand-in of the platform's REST call logging interceptor (interceptors are not applied by the Host).
package org.cyberix.api.logging;

public class WsRestApiInterceptor {
}

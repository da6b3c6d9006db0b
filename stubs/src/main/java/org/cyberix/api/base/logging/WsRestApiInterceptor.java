// Stand-in of the platform's logging interceptor of REST calls (interceptors are not applied by the Host).
package org.cyberix.api.base.logging;

public class WsRestApiInterceptor {
}

// Stand-in of the platform's performance interceptor (the Host applies no interceptor).
package org.cyberix.interceptor;

public class PerformanceInterceptor {
}

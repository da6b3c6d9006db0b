// Stand-in of the platform's job logging interceptor (the Host applies no interceptor).
package org.cyberix.admin.job.logging;

public class JobLoggingInterceptor {
}

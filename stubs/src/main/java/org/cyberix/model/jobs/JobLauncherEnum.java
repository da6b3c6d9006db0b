// Stand-in of the platform's job launchers.
package org.cyberix.model.jobs;

public enum JobLauncherEnum {
    TIMER, GUI, API, TRIGGER
}

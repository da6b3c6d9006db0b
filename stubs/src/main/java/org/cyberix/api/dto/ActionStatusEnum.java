// Stand-in of the platform's API call outcome.
package org.cyberix.api.dto;

public enum ActionStatusEnum {
    SUCCESS, FAIL, WARNING
}

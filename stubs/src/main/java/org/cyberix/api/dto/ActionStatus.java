// Stand-in of the platform's API call answer: status, error code and message.
package org.cyberix.api.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ActionStatus {

    private ActionStatusEnum status;
    private String errorCode;
    private String message;
    private Long entityId;
    private String entityCode;

    public ActionStatus() {
        this.status = ActionStatusEnum.SUCCESS;
    }

    public ActionStatus(ActionStatusEnum status, String message) {
        this.status = status;
        this.message = message;
    }

    public ActionStatus(ActionStatusEnum status, String errorCode, String message) {
        this.status = status;
        this.errorCode = errorCode;
        this.message = message;
    }
}

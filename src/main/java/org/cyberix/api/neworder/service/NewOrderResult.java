package org.cyberix.api.neworder.service;

/**
 * The answer to a new order request: its HTTP status and its JSON body.
 */
public class NewOrderResult {

    private final int status;
    private final String body;

    /**
     * Status and body are stored as given; neither is checked or converted here.
     */
    public NewOrderResult(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }
}

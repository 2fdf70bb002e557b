/*
 * Holds one emulator rule as sent to the remote side: protocol, optional name, request template,
 * path and headers to match, plus the reply template, HTTP status and delay before replying.
 * Fields are final and exposed only through getters. The maps are kept as passed, not copied, so
 * later changes by the caller show through.
 */
package cz.melranor.pn5.remote.emulator;

import java.io.Serializable;
import java.util.Map;

public class Rule implements Serializable {

    private final Protocol protocol;
    private final String ruleName;
    private final Map<String, Object> requestTemplate;
    private final String path;
    private final Map<String, Object> headers;
    private final String responseTemplate;
    private final int status;
    private final long waitBefore;

    /**
     * ruleName may be null for unnamed rules; the builder supplies status 200 and a delay of 0
     * when these are not set.
     */
    public Rule(Protocol protocol, String ruleName, Map<String, Object> requestTemplate, String path, Map<String, Object> headers, String responseTemplate, int status, long waitBefore) {
        this.protocol = protocol;
        this.ruleName = ruleName;
        this.requestTemplate = requestTemplate;
        this.path = path;
        this.headers = headers;
        this.responseTemplate = responseTemplate;
        this.status = status;
        this.waitBefore = waitBefore;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public String getRuleName() {
        return ruleName;
    }

    public Map<String, Object> getRequestTemplate() {
        return requestTemplate;
    }

    public String getPath() {
        return path;
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public String getResponseTemplate() {
        return responseTemplate;
    }

    public int getStatus() {
        return status;
    }

    public long getWaitBefore() {
        return waitBefore;
    }
}

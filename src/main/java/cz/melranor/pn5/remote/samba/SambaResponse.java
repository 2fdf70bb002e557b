/*
 * Carries the raw agent reply, plus the application that andThen() returns so that calls can be
 * chained.
 */
package cz.melranor.pn5.remote.samba;

import org.openqa.selenium.remote.Response;

public class SambaResponse {

    protected SambaApplication sambaApplication;
    public Response fullResponse;

    protected void setFullResponse(Response fullResponse) {
        this.fullResponse = fullResponse;
    }

    public SambaApplication andThen() {
        return sambaApplication;
    }

}

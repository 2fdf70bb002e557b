package cz.melranor.pn5.win.winappdriver.patched;

import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.codec.AbstractHttpResponseCodec;

/**
 * Response codec of the JSON wire protocol that WinAppDriver speaks: every reply carries the
 * top-level sessionId, status and value, and a non-zero status is the error.
 */
public class JsonHttpResponseCodec extends AbstractHttpResponseCodec {

    @Override
    protected Object getValueToEncode(Response response) {
        return response;
    }

    @Override
    protected Response reconstructValue(Response response) {
        return response;
    }
}

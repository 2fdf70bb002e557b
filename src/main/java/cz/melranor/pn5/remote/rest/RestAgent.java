/*
 * Verb operations of a remote REST agent; DELETE and GET take a URL and headers, while PATCH, POST
 * and PUT also carry a payload.
 */
package cz.melranor.pn5.remote.rest;

import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;

import java.util.Map;

public interface RestAgent extends RemoteDriverAgent {

    Response delete(String url, Map<String, Object> headers);

    Response get(String url, Map<String, Object> headers);

    Response patch(String url, Object payload, Map<String, Object> headers);

    Response post(String url, Object payload, Map<String, Object> headers);

    Response put(String url, Object payload, Map<String, Object> headers);
}

/*
 * Declares a remote agent that issues HTTP requests by URL with a header map; delete and get send
 * no body, while patch, post and put also carry a payload.
 */
package cz.melranor.pn5.remote.http;

import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;

import java.util.Map;

public interface HttpAgent extends RemoteDriverAgent {

  HttpResponse delete(String url, Map<String, Object> headers);

  HttpResponse get(String url, Map<String, Object> headers);

  HttpResponse patch(String url, Object payload, Map<String, Object> headers);

  HttpResponse post(String url, Object payload, Map<String, Object> headers);

  HttpResponse put(String url, Object payload, Map<String, Object> headers);

  void quit();
}

/*
 * Declares the HTTP verbs a remote driver agent offers, each taking a URL and headers (plus a
 * payload for PATCH, POST and PUT) and returning an HttpResponseOld.
 */
package cz.melranor.pn5.remote.http;

import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;

import java.util.Map;

public interface HttpAgentOld extends RemoteDriverAgent {

  HttpResponseOld delete(String url, Map<String, Object> headers);

  HttpResponseOld get(String url, Map<String, Object> headers);

  HttpResponseOld patch(String url, Object payload, Map<String, Object> headers);

  HttpResponseOld post(String url, Object payload, Map<String, Object> headers);

  HttpResponseOld put(String url, Object payload, Map<String, Object> headers);

  void quit();

}

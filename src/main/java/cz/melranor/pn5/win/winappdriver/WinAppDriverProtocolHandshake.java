/*
 * Adapts session creation for WinAppDriver by wrapping the HTTP handler passed to the Appium
 * handshake. Each outgoing request is rewritten before it is sent, and each reply is reshaped
 * before the parent parses it. Both rewrites pass their input through unchanged when it does not
 * fit the expected shape.
 */
package cz.melranor.pn5.win.winappdriver;

import io.appium.java_client.remote.AppiumProtocolHandshake;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.json.Json;
import org.openqa.selenium.remote.Command;
import org.openqa.selenium.remote.http.Contents;
import org.openqa.selenium.remote.http.HttpHandler;
import org.openqa.selenium.remote.http.HttpRequest;
import org.openqa.selenium.remote.http.HttpResponse;

/**
 * New-session handshake with WinAppDriver, which speaks the JSON wire protocol: the request also
 * carries the desiredCapabilities, and the reply {sessionId, status, value: capabilities} is read
 * as the W3C reply {value: {sessionId, capabilities}}.
 */
public class WinAppDriverProtocolHandshake extends AppiumProtocolHandshake {

    private static final Json JSON = new Json();

    @Override
    public Result createSession(HttpHandler client, Command command) throws IOException {
        // Read once from the command, and the same value is merged into every request that goes
        // through the wrapped handler.
        Object desired = command.getParameters().get("desiredCapabilities");
        return super.createSession(request -> asW3CReply(client.execute(withDesiredCapabilities(request, desired))), command);
    }

    private static HttpRequest withDesiredCapabilities(HttpRequest request, Object desired) {
        // Any value other than a Capabilities object, null included, leaves the request untouched.
        if (!(desired instanceof Capabilities)) {
            return request;
        }
        // Copied into a LinkedHashMap, which can be changed and keeps the parsed key order.
        Map<String, Object> body = new LinkedHashMap<>(JSON.toType(Contents.string(request), Json.MAP_TYPE));
        body.put("desiredCapabilities", ((Capabilities) desired).asMap());
        byte[] content = JSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        // Content-Length is set again from the UTF-8 byte count because the body's size changes.
        request.setHeader("Content-Length", String.valueOf(content.length));
        request.setContent(Contents.bytes(content));
        return request;
    }

    private static HttpResponse asW3CReply(HttpResponse response) {
        Map<String, Object> body;
        try {
            body = JSON.toType(Contents.string(response), Json.MAP_TYPE);
        } catch (RuntimeException e) {
            return response;
        }
        // A W3C reply or an error is left as it is.
        if (body == null || body.get("sessionId") == null || !(body.get("value") instanceof Map)) {
            return response;
        }
        // Example: {sessionId: "s", status: 0, value: {platformName: "Windows"}} becomes {value:
        // {sessionId: "s", capabilities: {platformName: "Windows"}}}, and status is dropped.
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("sessionId", body.get("sessionId"));
        value.put("capabilities", body.get("value"));
        response.setContent(Contents.asJson(Map.of("value", value)));
        return response;
    }
}

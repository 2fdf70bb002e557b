/*
 * Command executor for WinAppDriver sessions. It answers newSession itself with its own handshake,
 * then installs the Appium W3C command codec, the extra commands and a JSON response codec. Every
 * other command goes to the Appium executor. Failures are rethrown as unchecked exceptions, and a
 * refused connection is reduced to its root cause.
 */
package cz.melranor.pn5.win.winappdriver;

import com.google.common.base.Throwables;

import cz.melranor.pn5.win.winappdriver.patched.JsonHttpResponseCodec;

import io.appium.java_client.AppiumUserAgentFilter;
import io.appium.java_client.remote.AppiumCommandExecutor;
import io.appium.java_client.remote.AppiumW3CHttpCommandCodec;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.Command;
import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.Dialect;
import org.openqa.selenium.remote.ProtocolHandshake;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.codec.w3c.W3CHttpCommandCodec;

public class WinAppDriverCommandExecutor extends AppiumCommandExecutor {
  private static final String IDEMPOTENCY_KEY_HEADER = "X-Idempotency-Key";

  public WinAppDriverCommandExecutor(Map<String, CommandInfo> additionalCommands, URL addressOfRemoteServer) {
    super(additionalCommands, addressOfRemoteServer);
  }

  @Override
  public Response execute(Command command) throws WebDriverException {
    try {
      return "newSession".equals(command.getName()) ? this.createSession(command) : super.execute(command);
    } catch (Throwable t) {
      final Throwable rootCause = Throwables.getRootCause(t);
      // A refused connection is reported with the root ConnectException's message rather than the
      // chain of wrappers around it.
      if (rootCause instanceof ConnectException && rootCause.getMessage().contains("Connection refused")) {
        throw new WebDriverException(rootCause.getMessage(), rootCause);
      }
      // Other unchecked throwables pass through unchanged; checked ones are wrapped in
      // WebDriverException.
      Throwables.throwIfUnchecked(t);
      throw new WebDriverException(t);
    }
  }

  private Response createSession(final Command command) throws IOException {
    // A codec is only set after a successful handshake, so a second newSession on the same
    // executor fails.
    if (getCommandCodec() != null) {
      throw new SessionNotCreatedException("Session already exists");
    } else {
      ProtocolHandshake.Result result = new WinAppDriverProtocolHandshake()
          .createSession(this.getClient().with((httpHandler) -> (req) -> {
            req.setHeader("User-Agent", AppiumUserAgentFilter.buildUserAgent(req.getHeader("User-Agent")));
            // Every request through this client gets a fresh lower-case UUID as its idempotency
            // key.
            req.setHeader(IDEMPOTENCY_KEY_HEADER, UUID.randomUUID().toString().toLowerCase());
            return httpHandler.execute(req);
          }), command);
      Dialect dialect = result.getDialect();
      if (!(dialect.getCommandCodec() instanceof W3CHttpCommandCodec)) {
        throw new SessionNotCreatedException("Only W3C sessions are supported. Please make sure your server is up to date.");
      } else {
        setCommandCodec(new AppiumW3CHttpCommandCodec());
        // The codec is set first because refreshAdditionalCommands defines the extra commands on
        // it; without this step the clipboard, size, moveto and click commands are unknown.
        refreshAdditionalCommands();
        setResponseCodec(new JsonHttpResponseCodec());
        return result.createResponse();
      }
    }
  }
}

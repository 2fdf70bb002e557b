/*
 * Backs each MobileApplication proxy: createProxy checks the requested interface and wraps a fresh
 * instance of this class in ApplicationProxyInvocationHandler. Starting a session may first launch
 * a BrowserStack Local tunnel, then creates the RemoteMobileAgent, starts video recording and
 * builds the MobileProxyFactory. Closing releases the agent and factory and stops the tunnel. The
 * agent and factory are only set between start and close, and open checks for a started session
 * before using the factory.
 */
package cz.melranor.pn5.mobile;

import com.browserstack.local.Local;

import cz.melranor.pn5.PumpoException;
import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.webdriver.ApplicationProxyInvocationHandler;
import cz.melranor.pn5.core.webdriver.ApplicationSupport;
import cz.melranor.pn5.core.webdriver.RemoteDriverAgent;
import cz.melranor.pn5.core.webdriver.WebDriverClientExtension;
import cz.melranor.pn5.integrations.RecordVideoClient;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MobileApplicationSupport extends ApplicationSupport<MobileApplication> implements MobileApplication {

  /**
   * The agent and factory are set in startSessionImplementation and cleared on close, so both are
   * null while no session runs.
   */
  private MobileProxyFactory factory;
  private MobileAgent agent;
  /**
   * Created only when a tunnel is requested; otherwise stays null and close skips it.
   */
  private Local bstackLocal;

  private MobileApplicationSupport(CoreAccessor core, String driverUrl,
      Map<String, Object> capabilities) {
    super(core, driverUrl, capabilities);
  }

  public static <APPLICATION_OBJECT extends MobileApplication> APPLICATION_OBJECT createProxy(Class<?> type, String driverUrl,
      Map<String, Object> capabilities, CoreAccessor core) {
    // java.lang.reflect.Proxy can only implement interfaces, so a concrete class is rejected here,
    // with its simple name in the message.
    if (!type.isInterface()) {
      throw new IllegalArgumentException(String.format("proxy type must be an interface but was %s", type.getSimpleName()));
    }
    if (!MobileApplication.class.isAssignableFrom(type)) {
      throw new IllegalArgumentException("proxy type must extend MobileApplication");
    }

    return (APPLICATION_OBJECT) Proxy.newProxyInstance(
        MobileApplicationSupport.class.getClassLoader(),
        new Class[]{type},
        new ApplicationProxyInvocationHandler<>(type, new MobileApplicationSupport(core, driverUrl, capabilities)));
  }

  @Override
  protected void startSessionImplementation() {
    // The tunnel must come first because it writes its localIdentifier into the capabilities that
    // newAgent then hands to the remote driver.
    prepareBrowserstackLocal();
    agent = newAgent();
    // Recording and the factory both need the agent, so they follow its creation.
    RecordVideoClient.startRecording(agent.getDriver(), core.getConfig());
    factory = new MobileProxyFactory(agent, core);
  }

  void prepareBrowserstackLocal() {
    // Runs only if the capabilities contain pn5:bstack:local and the config does not set
    // pn5.browserstack.local.create to false, which defaults to true.
    if (capabilities.containsKey("pn5:bstack:local") && getConfig().getOrDefault("pn5.browserstack.local.create", true)) {
      bstackLocal = new Local();
      Map<String, String> bstackLocalOptions = new HashMap<>();

      String bstackKey = getConfig().get("pn5.browserstack.key");

      // Without a key no tunnel is started, and session start fails with PumpoException naming the
      // config key.
      if (bstackKey == null) {
        throw new PumpoException(String.format("Failed to start BrowserStackLocal: missing browserstack key. Please add it to your config as '%s'", "pn5.browserstack.key"));
      }

      bstackLocalOptions.put("key", bstackKey);
      // The optional force, proxy host, proxy port and proxy force settings are copied only when
      // the config holds them.
      if (getConfig().containsKey("pn5.browserstack.local.force")) {
        bstackLocalOptions.put("forcelocal", getConfig().get("pn5.browserstack.local.force"));
      }
      if (getConfig().containsKey("pn5.browserstack.proxy.host")) {
        bstackLocalOptions.put("proxyHost", getConfig().get("pn5.browserstack.proxy.host"));
      }
      if (getConfig().containsKey("pn5.browserstack.proxy.port")) {
        bstackLocalOptions.put("proxyPort", getConfig().get("pn5.browserstack.proxy.port"));
      }
      if (getConfig().containsKey("pn5.browserstack.proxy.force")) {
        bstackLocalOptions.put("forceproxy", getConfig().get("pn5.browserstack.proxy.force"));
      }

      // A random UUID ties this tunnel to this session. The same identifier goes into the tunnel
      // options and into the bstack:options capability group.
      String bstackSessionIdentifier = UUID.randomUUID().toString();
      bstackLocalOptions.put("localIdentifier", bstackSessionIdentifier);
      WebDriverClientExtension.ensureCapabilitiesGroup(capabilities, "bstack:options").put("localIdentifier", bstackSessionIdentifier);

      try {
        bstackLocal.start(bstackLocalOptions);
      } catch (Exception e) {
        throw new PumpoException("Failed to start BrowserStackLocal binary", e);
      }

    }
  }

  @Override
  public RemoteMobileAgent newAgent() {
    return new RemoteMobileAgent(capabilities, driverUrl, core.getConfig());
  }

  @Override
  public RemoteDriverAgent agent() {
    return agent;
  }

  @Override
  protected void closeSessionImplementation() {
    if (agent != null) { // stopSession() was called without prior call to startSession(), don't try to stop uninitialized driver
      attemptClosingSession(agent);
      // Clearing both means a second close call skips the driver step.
      agent = null;
      factory = null;
    }
    // The tunnel is stopped even if no agent was ever created; a failure while stopping is wrapped
    // in PumpoException.
    if (bstackLocal != null) {
      try {
        bstackLocal.stop();
      } catch (Exception e) {
        throw new PumpoException("Failed to stop BrowserStackLocal binary", e);
      }
    }
  }

  @Override
  public <PAGE_OBJECT> PAGE_OBJECT open(Class<PAGE_OBJECT> page) {
    checkSessionStarted();

    // Interfaces get a proxy from prepareProxy, and concrete classes go to prepareClassProxy.
    if (page.isInterface()) {
      return factory.prepareProxy(page, true, core);
    } else {
      return factory.prepareClassProxy(page);
    }
  }

  @Override
  public MobileAgent getAgent() {
    return agent;
  }

}

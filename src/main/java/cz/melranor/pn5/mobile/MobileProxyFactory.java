/*
 * Performs the element actions that annotations on screen-object methods ask for, through a
 * MobileAgent. Each proxy it hands out is handled by a new MobileProxyInvocationHandler, which
 * calls the do* methods here. enterInvocation and exitInvocation switch the agent into and out of
 * its Selenide context. Selectors come from processSelector, which takes the annotation value and
 * the method arguments. Clicks and double clicks retry on WebDriverException, with a pause between
 * attempts.
 */
package cz.melranor.pn5.mobile;

import cz.melranor.pn5.PumpoException;
import cz.melranor.pn5.actions.Click;
import cz.melranor.pn5.actions.DoubleClick;
import cz.melranor.pn5.actions.ScrollIntoView;
import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.util.TestUtils;
import cz.melranor.pn5.core.webdriver.ProxyFactory;
import cz.melranor.pn5.core.webdriver.PumpoProxy;
import cz.melranor.pn5.web.actions.Select;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import org.openqa.selenium.WebDriverException;

public final class MobileProxyFactory extends ProxyFactory {

  private final MobileAgent agent;

  public MobileProxyFactory(MobileAgent agent, CoreAccessor core) {
    super(agent, core);
    this.agent = agent;
  }

  @Override
  public void enterInvocation() {
    agent.enterSelenideContext();
  }

  @Override
  public void exitInvocation() {
    agent.exitSelenideContext();
  }

  @Override
  protected PumpoProxy getInvocationHandler() {
    // A new handler on every call, sharing this factory, core and agent.
    return new MobileProxyInvocationHandler(this, core, agent);

  }

  void doSelect(Method method, Object[] args) {
    Select annotation = method.getAnnotation(Select.class);

    if (annotation != null) {

      // A reflective proxy passes null args for a method without parameters, and such a @Select
      // method has no way to name the option.
      if (args == null) {
        throw new IllegalArgumentException("@Select requires at least one parameter (which should specify either option name or option index)");
      }
      // argument specifying index/text always goes last
      Object untypedArgument = args[args.length - 1];
      // Passes 1 where click and scroll pass 0, which matches the one trailing option argument.
      String finalSelector = processSelector(annotation.value(), args,1, annotation);

      // An Integer selects by index, so passing 2 picks the option at index 2. Anything else goes
      // through String.valueOf, and byText then chooses between matching on text and matching on
      // value: "Prague" with byText true selects the option whose text is Prague.
      if (untypedArgument instanceof Integer) {
        Integer optionIndex = (Integer) untypedArgument;
        LOG.debug("{} > @Select for {} by {} for option at index {}",  getAnnotatedElementShortName(method), finalSelector, annotation.by(), optionIndex);
        agent.selectOption(finalSelector, annotation.by(), annotation.timeout(), optionIndex);
      } else {
        String textOrValue = String.valueOf(untypedArgument);
        if (annotation.byText()) {
          LOG.debug("{} > @Select for {} by {} for option with text {}",  getAnnotatedElementShortName(method), finalSelector, annotation.by(), textOrValue);
          agent.selectOption(finalSelector, annotation.by(), annotation.timeout(), textOrValue);
        } else {
          LOG.debug("{} > @Select for {} by {} for option with value {}",  getAnnotatedElementShortName(method), finalSelector, annotation.by(), textOrValue);
          agent.selectOptionByValue(finalSelector, annotation.by(), annotation.timeout(), textOrValue);
        }

      }
    }
  }

  void doClick(Method method, Object[] args) {
    // Every @Click on the method runs in the order returned, each with its own retry budget.
    Arrays.stream(method.getAnnotationsByType(Click.class)).forEach(annotation -> {
      String finalSelector = processSelector(annotation.value(), args, 0, annotation);
      LOG.debug("{} > @Click for {} by {} for option with timeout {}s",  getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout());

      int retries = annotation.retries();
      // The pause is read in seconds.
      Duration pause = Duration.ofSeconds(annotation.pause());

      while (true) {
        try {
          agent.click(finalSelector, annotation.by(), annotation.timeout(), annotation.tryCoordinates());
          break;
        } catch (WebDriverException e) {
          LOG.debug("{} > @Click failed with exception thrown {} ({}), retries {}, pause {}", getAnnotatedElementShortName(method), e.getMessage(), e.getClass().getSimpleName(), retries, pause);
          WebDriverException lastException = e;
          // retries counts total attempts. With retries 3 and pause 2, the first and second
          // failures each sleep 2 s. The third failure reaches 0 and rethrows the
          // WebDriverException with a suppressed "Failed after 3 retries". With retries 1 the
          // first failure throws at once. With 0, the count drops to -1, so one pause happens and
          // then the throw.
          --retries;
          if (retries != 0) {
            LOG.trace("{} > @Click waiting {}s before retrying", getAnnotatedElementShortName(method), pause);
            TestUtils.threadSleep(pause.toMillis());
            LOG.trace("{} > @Click now retrying", getAnnotatedElementShortName(method));
          }
          if (retries <= 0) {
            LOG.warn("{} > @Click ran out of retries", getAnnotatedElementShortName(method));
            lastException.addSuppressed(new PumpoException(String.format("Failed after %s retries", annotation.retries())));
            throw lastException;
          }
        }
      }
    });
  }

  void doDoubleClick(Method method, Object[] args) {
    // Same retry loop as doClick, but each attempt calls doubleClick.
    Arrays.stream(method.getAnnotationsByType(DoubleClick.class)).forEach(annotation -> {
      String finalSelector = processSelector(annotation.value(), args, 0, annotation);
      LOG.debug("{} > @DoubleClick for {} by {} for option with timeout {}s",
          getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout());

      int retries = annotation.retries();
      Duration pause = Duration.ofSeconds(annotation.pause());

      while (true) {
        try {
          agent.doubleClick(finalSelector, annotation.by(), annotation.timeout(), annotation.tryCoordinates());
          break;
        } catch (WebDriverException e) {
          LOG.debug("{} > @DoubleClick failed with exception thrown {} ({}), retries {}, pause {}",
              getAnnotatedElementShortName(method), e.getMessage(), e.getClass().getSimpleName(), retries, pause);
          WebDriverException lastException = e;
          --retries;
          if (retries != 0) {
            LOG.trace("{} > @DoubleClick waiting {}s before retrying", getAnnotatedElementShortName(method), pause);
            TestUtils.threadSleep(pause.toMillis());
            LOG.trace("{} > @DoubleClick now retrying", getAnnotatedElementShortName(method));
          }
          if (retries <= 0) {
            LOG.warn("{} > @DoubleClick ran out of retries", getAnnotatedElementShortName(method));
            lastException.addSuppressed(new PumpoException(String.format("Failed after %s retries", annotation.retries())));
            throw lastException;
          }
        }
      }
    });
  }

  void doScrollIntoView(Method method, Object[] args) {
    // Only a single @ScrollIntoView is read, and there is no retry; without the annotation nothing
    // happens.
    ScrollIntoView annotation = method.getAnnotation(ScrollIntoView.class);

    if (annotation != null) {
      String finalSelector = processSelector(annotation.value(), args, 0, annotation);
      LOG.debug("{} > @ScrollIntoView for {} by {} for option with timeout {}s",  getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout());
      agent.scrollIntoView(finalSelector, annotation.by(), annotation.timeout());
    }
  }

}

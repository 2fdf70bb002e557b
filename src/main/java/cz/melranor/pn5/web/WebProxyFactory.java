/*
 * Turns page-object annotations into browser actions carried out through a WebAgent. Page-level
 * processing opens the @Navigate URL, then runs waits and URL checks. The method-level do* helpers
 * each read one annotation kind from a Method, build the selector from the annotation value and
 * the call arguments through processSelector, and pass it to the agent. Click, double-click and
 * download retry a WebDriverException with a pause between tries, and doSwitch polls several
 * @Switch conditions until one holds. The enter/exit hooks bracket an invocation with the agent's
 * Selenide context.
 */
package cz.melranor.pn5.web;

import cz.melranor.pn5.PumpoException;
import cz.melranor.pn5.actions.Click;
import cz.melranor.pn5.actions.ClickAndDownload;
import cz.melranor.pn5.actions.DoubleClick;
import cz.melranor.pn5.actions.MaximizeWindow;
import cz.melranor.pn5.actions.RefreshPage;
import cz.melranor.pn5.actions.ScrollIntoView;
import cz.melranor.pn5.actions.Switch;
import cz.melranor.pn5.config.Config;
import cz.melranor.pn5.core.CoreAccessor;
import cz.melranor.pn5.core.State;
import cz.melranor.pn5.core.util.TestUtils;
import cz.melranor.pn5.core.webdriver.ProxyFactory;
import cz.melranor.pn5.core.webdriver.PumpoProxy;
import cz.melranor.pn5.web.actions.Navigate;
import cz.melranor.pn5.web.actions.Select;

import java.io.File;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.ClassUtils;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriverException;

import static cz.melranor.pn5.core.State.ABSENT;
import static cz.melranor.pn5.core.State.VISIBLE;
import static cz.melranor.pn5.core.util.TestUtils.threadSleep;
import static java.lang.String.format;
import static java.lang.System.currentTimeMillis;

/**
 * Final subclass of ProxyFactory: the inherited plumbing is reused and only the web-specific hooks
 * and annotation handlers are supplied here.
 */
public final class WebProxyFactory extends ProxyFactory {

    /**
     * Held with its WebAgent type so the web-only calls (open, selectOption, click,
     * clickAndDownload, scrollIntoView…) can be made without casting, even though the same object
     * also goes to the base constructor.
     */
    private final WebAgent agent;

    public WebProxyFactory(WebAgent agent, CoreAccessor core) {
        super(agent, core);
        this.agent = agent;
    }

    @Override
    public void enterInvocation() {
        // Paired with exitInvocation; the agent's Selenide context is entered here and must be
        // left there, so both hooks stay symmetrical.
        agent.enterSelenideContext();
    }

    @Override
    public void exitInvocation() {
        agent.exitSelenideContext();
    }

    @Override
    protected PumpoProxy getInvocationHandler() {
        // A new handler is built on each call, bound to this factory, the shared core accessor and
        // the same agent.
        return new PageProxyInvocationHandler(this, core, agent);
    }

    /**
     * Processes page object level annotations: navigation, waiting and URL assertion.
     */
    @Override
    protected void processPageObjectAnnotations(Class<?> pageObject, boolean navigate, CoreAccessor core) {
        // we need to check for annotation in all interfaces that pageObject implements + in pageObject itself
        List<Class<?>> interfaces = ClassUtils.getAllInterfaces(pageObject);
        // getAllInterfaces returns a modifiable list, so the class itself can be put at index 0
        // and is checked for @Navigate before any interface. The later Collections.reverse flips
        // this, so waits and URL assertions from interfaces run before those declared on the class
        // itself.
        interfaces.add(0, pageObject);
        // is navigation required?
        if (navigate) {
            // we need to loop through interfaces till we find the first one with @Navigate annotation (if any)
            for (Class<?> anInterface : interfaces) {
                // At most one navigation happens. The first element carrying @Navigate wins, so a
                // class-level @Navigate overrides any on its interfaces.
                boolean navigateWasApplied = doNavigate(anInterface, core.getConfig());
                // if navigate was applied, break from interface loop
                if (navigateWasApplied) {
                    break;
                }
            }
        }
        // this is required to happen in reversed order
        Collections.reverse(interfaces);
        // wait annotation wants to happen first
        interfaces.forEach(this::doWait);

        // finally asserting the current URL if requested
        interfaces.forEach(this::doAssertUrl);
    }

    boolean doNavigate(AnnotatedElement pageObject, Config config) {
        Navigate[] navigateAnnotations = pageObject.getAnnotationsByType(Navigate.class);
        if (navigateAnnotations.length > 1) {
            // getAnnotationsByType also unwraps repeated annotations, so two @Navigate on one
            // element are rejected here rather than one being silently chosen.
            throw new IllegalArgumentException("@Navigate annotation does not make sense to be present multiple times");
        } else if (navigateAnnotations.length == 1) {
            Navigate navigateAnnotation = navigateAnnotations[0];
            // The annotation value is first tried as a configuration key and otherwise used
            // literally. For example @Navigate("login") opens the configured value of key login if
            // present, else the string "login" itself.
            String url = config.getOrDefault(navigateAnnotation.value(), navigateAnnotation.value());
            LOG.debug("{} > @Navigate to {}", getAnnotatedElementShortName(pageObject), url);
            agent.open(url);
            return true;
        }
        return false;
    }

    void doSelect(Method method, Object[] args) {
        Select select = method.getAnnotation(Select.class);
        if (select != null) {
            // A null argument array means the method was declared without parameters, so there is
            // nothing to name the option with.
            if (args == null) {
                throw new IllegalArgumentException("@Select requires at least one parameter (which should specify " +
                        "either option name or option index)");
            }
            // the last argument specifies the option (an Integer selects by index, anything else by text or value)
            Object untypedArgument = args[args.length - 1];
            // Unlike the click-style helpers, this passes 1 instead of 0 to processSelector.
            String finalSelector = processSelector(select.value(), args, 1, select);
            // Only a boxed Integer selects by index. A call with arguments ("x", 2) picks option
            // index 2, but a Long 2 fails this test and is matched as the text or value "2".
            if (untypedArgument instanceof Integer) {
                Integer optionIndex = (Integer) untypedArgument;
                LOG.debug("{} > @Select for {} by {} for option at index {}", getAnnotatedElementShortName(method),
                        finalSelector, select.by(), optionIndex);
                agent.selectOption(finalSelector, select.by(), select.timeout(), optionIndex);
            } else {
                String textOrValue = String.valueOf(untypedArgument);
                // Non-Integer arguments are converted with String.valueOf; byText decides whether
                // that string is compared with the option's visible text or with its value
                // attribute.
                if (select.byText()) {
                    LOG.debug("{} > @Select for {} by {} for option with text {}", getAnnotatedElementShortName(method),
                            finalSelector, select.by(), textOrValue);
                    agent.selectOption(finalSelector, select.by(), select.timeout(), textOrValue);
                } else {
                    LOG.debug("{} > @Select for {} by {} for option with value {}", getAnnotatedElementShortName(method),
                            finalSelector, select.by(), textOrValue);
                    agent.selectOptionByValue(finalSelector, select.by(), select.timeout(), textOrValue);
                }
            }
        }
    }

    Integer doSwitch(Method method, Object[] args) {
        Switch[] switchAnnotations = method.getAnnotationsByType(Switch.class);
        if (switchAnnotations.length > 0) {
            // check for the longest timeout
            int longestTimeout = 0;
            // This first pass only logs each switch and finds the largest timeout, which sets the
            // overall polling deadline.
            for (Switch aSwitch : switchAnnotations) {
                String finalSelector = processSelector(aSwitch.value(), args, 0, aSwitch);
                LOG.debug("{} > @Switch returning {} if {} by {} is {} {} {}s", getAnnotatedElementShortName(method),
                        aSwitch.returnOption(), finalSelector, aSwitch.by(), aSwitch.state(),
                        aSwitch.state() == VISIBLE ? "anytime before" : "just after", aSwitch.timeout());
                longestTimeout = Math.max(longestTimeout, aSwitch.timeout());
            }
            long initialTime = currentTimeMillis();
            // Multiplying by 1000L does the arithmetic in long, so large second values cannot
            // overflow int.
            long deadline = initialTime + longestTimeout * 1000L;
            do {
                long iterationStartTime = currentTimeMillis();
                // now looping through switches
                for (Switch aSwitch : switchAnnotations) {
                    String finalSelector = processSelector(aSwitch.value(), args, 0, aSwitch);
                    State state = aSwitch.state();
                    // A VISIBLE switch is checked only within its own timeout window, using a
                    // zero-wait lookup. With switch A VISIBLE after 5s and switch B ABSENT after
                    // 2s, only A can match during the first 2s. From 2s on B also matches if its
                    // element is gone, and A stops being tested after 5s.
                    if (state == VISIBLE && iterationStartTime < initialTime + aSwitch.timeout() * 1000L) {
                        try {
                            agent.find(finalSelector, aSwitch.by(), 0);
                            return returnOptionLogged(method, aSwitch);
                        } catch (NoSuchElementException noSuchElementException) {
                            // we do nothing here, it is perfectly fine to not have the element available
                        }
                    } else if (state == ABSENT && iterationStartTime >= initialTime + aSwitch.timeout() * 1000L) {
                        try {
                            agent.find(finalSelector, aSwitch.by(), 0);
                        } catch (NoSuchElementException noMoreThere) {
                            // we're done here
                            return returnOptionLogged(method, aSwitch);
                        }
                    }
                }
                // if we're beyond the deadline, break
                if (iterationStartTime > deadline) {
                    break;
                }
                // sleep at most 1s (taking into account the time spent in the iteration)
                long timeToSleep = iterationStartTime + 1000 - System.currentTimeMillis();
                if (timeToSleep > 0) {
                    TestUtils.threadSleep(timeToSleep);
                }
            } while (true);
            throw new PumpoException("No switch option was validated after the longest timeout.");
        }
        return null;
    }

    /**
     * Shared exit point of both the VISIBLE and ABSENT branches, so every successful switch is
     * logged the same way.
     */
    private int returnOptionLogged(Method method, Switch aSwitch) {
        LOG.debug("{} > @Switch returning {}", getAnnotatedElementShortName(method), aSwitch.returnOption());
        return aSwitch.returnOption();
    }

    public File doClickAndDownload(Method method, Object[] args) {
        // An AtomicReference is used because the lambda cannot assign a local variable. It ends up
        // holding the file from the last @ClickAndDownload annotation, or null when there is none.
        AtomicReference<File> file = new AtomicReference<>();
        Arrays
                .stream(method.getAnnotationsByType(ClickAndDownload.class))
                .forEach(annotation -> {
                    String finalSelector = processSelector(annotation.value(), args, 0, annotation);
                    LOG.debug("{} > @ClickAndDownload for {} by {} for option with timeout {}s",
                            getAnnotatedElementShortName(method), finalSelector, annotation.by(), annotation.timeout());
                    int retries = annotation.retries();
                    Duration pause = Duration.ofSeconds(annotation.pause());
                    WebDriverException lastException = null;
                    // Reset per annotation so that a file from an earlier annotation cannot hide
                    // the failure of a later one.
                    file.set(null);
                    do {
                        try {
                            file.set(agent.clickAndDownload(finalSelector, annotation.by(), annotation.timeout()));
                        } catch (WebDriverException e) {
                            LOG.debug("{} > @ClickAndDownload failed with exception thrown {} ({}), retries {}, pause {}",
                                    getAnnotatedElementShortName(method), e.getMessage(), e.getClass().getSimpleName(),
                                    retries, pause);
                            lastException = e;
                            // Each failure uses up one retry, so retries=3 gives three attempts in
                            // total, with a pause after the first and second failures only.
                            retries--;
                            if (retries != 0) {
                                LOG.trace("{} > @ClickAndDownload waiting {}s before retrying",
                                        getAnnotatedElementShortName(method), pause);
                                threadSleep(pause.toMillis());
                                LOG.trace("{} > @ClickAndDownload now retrying", getAnnotatedElementShortName(method));
                            }
                            // if there are some retries left, try again
                            if (retries > 0) {
                                continue;
                            }
                        }
                        // Reached after a successful attempt or after the final failure. A missing
                        // file marks the failure case, where the last WebDriverException is
                        // rethrown.
                        if (file.get() == null) {
                            LOG.warn("{} > @ClickAndDownload ran out of retries", getAnnotatedElementShortName(method));
                            // The original exception keeps its type and stack, and a suppressed
                            // PumpoException records the configured retry count for the report.
                            lastException.addSuppressed(
                                    new PumpoException(format("Failed after %s retries", annotation.retries())));
                            throw lastException;
                        }
                        break;
                    } while (true);
                });
        return file.get();
    }

    void doClick(Method method, Object[] args) {
        // Every @Click annotation is processed in declared order. An exception thrown for one
        // leaves forEach, so later clicks are not attempted.
        Arrays
                .stream(method.getAnnotationsByType(Click.class))
                .forEach(annotation -> {
                    String finalSelector = processSelector(annotation.value(), args, 0, annotation);
                    LOG.debug("{} > @Click for {} by {} for option with timeout {}s", getAnnotatedElementShortName(method),
                            finalSelector, annotation.by(), annotation.timeout());
                    int retries = annotation.retries();
                    Duration pause = Duration.ofSeconds(annotation.pause());
                    WebDriverException lastException = null;
                    do {
                        try {
                            agent.click(finalSelector, annotation.by(), annotation.timeout(), annotation.tryCoordinates());
                            break;
                        } catch (WebDriverException e) {
                            LOG.debug("{} > @Click failed with exception thrown {} ({}), retries {}, pause {}",
                                    getAnnotatedElementShortName(method), e.getMessage(), e.getClass().getSimpleName(),
                                    retries, pause);
                            lastException = e;
                            // Same counting as the download path: retries=3 allows three click
                            // attempts, and the pause is skipped once the count reaches zero.
                            retries--;
                            if (retries != 0) {
                                LOG.trace("{} > @Click waiting {}s before retrying", getAnnotatedElementShortName(method), pause);
                                threadSleep(pause.toMillis());
                                LOG.trace("{} > @Click now retrying", getAnnotatedElementShortName(method));
                            }
                            // Unlike the download path, the give-up decision sits inside the
                            // catch, because a successful click already left the loop through
                            // break.
                            if (retries <= 0) {
                                LOG.warn("{} > @Click ran out of retries", getAnnotatedElementShortName(method));
                                lastException.addSuppressed(
                                        new PumpoException(format("Failed after %s retries", annotation.retries())));
                                throw lastException;
                            }
                        }
                    } while (true);
                });
    }

    void doDoubleClick(Method method, Object[] args) {
        // Mirrors doClick exactly, including retry counting and rethrowing, but asks the agent for
        // a double click.
        Arrays
                .stream(method.getAnnotationsByType(DoubleClick.class))
                .forEach(annotation -> {
                    String finalSelector = processSelector(annotation.value(), args, 0, annotation);
                    LOG.debug("{} > @DoubleClick for {} by {} for option with timeout {}s", getAnnotatedElementShortName(method),
                            finalSelector, annotation.by(), annotation.timeout());
                    int retries = annotation.retries();
                    Duration pause = Duration.ofSeconds(annotation.pause());
                    WebDriverException lastException = null;
                    do {
                        try {
                            agent.doubleClick(finalSelector, annotation.by(), annotation.timeout(), annotation.tryCoordinates());
                            break;
                        } catch (WebDriverException e) {
                            LOG.debug("{} > @DoubleClick failed with exception thrown {} ({}), retries {}, pause {}",
                                    getAnnotatedElementShortName(method), e.getMessage(), e.getClass().getSimpleName(),
                                    retries, pause);
                            lastException = e;
                            // retries=2 means two attempts with one pause between them; when the
                            // count reaches zero the last exception is rethrown.
                            retries--;
                            if (retries != 0) {
                                LOG.trace("{} > @DoubleClick waiting {}s before retrying", getAnnotatedElementShortName(method), pause);
                                threadSleep(pause.toMillis());
                                LOG.trace("{} > @DoubleClick now retrying", getAnnotatedElementShortName(method));
                            }
                            if (retries <= 0) {
                                LOG.warn("{} > @DoubleClick ran out of retries", getAnnotatedElementShortName(method));
                                lastException.addSuppressed(
                                        new PumpoException(format("Failed after %s retries", annotation.retries())));
                                throw lastException;
                            }
                        }
                    } while (true);
                });
    }

    /**
     * The unchanged override redeclares the protected method in this package, so same-package
     * classes such as PageProxyInvocationHandler can call it; behavior is the base
     * implementation's.
     */
    @Override
    protected void doSendKeys(Method method, Object[] args) {
        super.doSendKeys(method, args);
    }

    void doMaximizeWindow(Method method) {
        // Takes no arguments because nothing is parameterized. Without the annotation the call
        // does nothing.
        MaximizeWindow maximizeWindow = method.getAnnotation(MaximizeWindow.class);
        if (maximizeWindow != null) {
            LOG.debug("{} > @MaximizeWindow", getAnnotatedElementShortName(method));
            agent.maximizeWindow();
        }
    }

    void doRefreshPage(Method method) {
        // Like doMaximizeWindow, it acts only when the annotation is present and needs no
        // selector.
        RefreshPage refreshPage = method.getAnnotation(RefreshPage.class);
        if (refreshPage != null) {
            LOG.debug("{} > @RefreshPage", getAnnotatedElementShortName(method));
            agent.refreshPage();
        }
    }

    void doScrollIntoView(Method method, Object[] args) {
        // Uses getAnnotation, so only a single directly present @ScrollIntoView is honored.
        // Without one, this method does nothing.
        ScrollIntoView scrollIntoView = method.getAnnotation(ScrollIntoView.class);
        if (scrollIntoView != null) {
            // The selector is built with offset 0, like the click actions, and the agent waits up
            // to the annotation's timeout for the element.
            String finalSelector = processSelector(scrollIntoView.value(), args, 0, scrollIntoView);
            LOG.debug("{} > @ScrollIntoView for {} by {} for option with timeout {}s", getAnnotatedElementShortName(method),
                    finalSelector, scrollIntoView.by(), scrollIntoView.timeout());
            agent.scrollIntoView(finalSelector, scrollIntoView.by(), scrollIntoView.timeout());
        }
    }

}

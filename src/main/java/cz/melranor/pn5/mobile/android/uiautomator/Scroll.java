/*
 * Produces UiAutomator UiScrollable expressions as strings. The container selector is marked
 * scrollable(true) and wrapped in new UiScrollable(...). It is then set as a vertical or
 * horizontal list, according to the flag that vertically() and horizontally() set. Finally it
 * takes one scroll action bounded by the swipe limit.
 */
package cz.melranor.pn5.mobile.android.uiautomator;

public final class Scroll {

    private final StringBuilder commandBuilder = new StringBuilder();

    private final Select container;

    private final int maxSwipes;

    private boolean vertical = true;

    /**
     * Without a container, the scrollable is picked by a bare new UiSelector() narrowed only by
     * scrollable(true).
     */
    public Scroll(int maxSwipes) {
        this.container = new Select();
        this.maxSwipes = maxSwipes;
    }

    public Scroll(Select container, int maxSwipes) {
        this.container = container;
        this.maxSwipes = maxSwipes;
    }

    public Scroll vertically() {
        this.vertical = true;
        return this;
    }

    public Scroll horizontally() {
        this.vertical = false;
        return this;
    }

    /**
     * With maxSwipes 5, vertical, and item new Select().text("A"), this gives new UiScrollable(new
     * UiSelector().scrollable(true)).setAsVerticalList().setMaxSearchSwipes(5).scrollIntoView(new
     * UiSelector().text("A")).
     */
    public String toItem(Select item) {
        return buildUiScrollable().append(".setMaxSearchSwipes(").append(maxSwipes).append(")")
            .append(".scrollIntoView(").append(item.build()).append(")").toString();
    }

    public String toBeginning() {
        return buildUiScrollable().append(".scrollToBeginning(").append(maxSwipes).append(")").toString();
    }

    public String toEnd() {
        return buildUiScrollable().append(".scrollToEnd(").append(maxSwipes).append(")").toString();
    }

    private StringBuilder buildUiScrollable() {
        return commandBuilder
            .append("new UiScrollable(").append(container.scrollable(true).build()).append(")")
            .append((vertical ? ".setAsVerticalList()" : ".setAsHorizontalList()"));
    }

}

/*
 * Builds a UiAutomator UiSelector expression as source text by appending one method call per
 * criterion to a single mutable buffer. Each criterion method returns the same instance, so calls
 * chain, and the output lists criteria in the order they were called. String arguments go inside
 * double quotes exactly as given, with no escaping. Boolean and int values are written in their
 * Java text form. build() returns the text gathered so far and leaves the buffer in place.
 */
package cz.melranor.pn5.mobile.android.uiautomator;

public class Select {

    /**
     * Starts with either new UiSelector() or a caller-supplied prefix, and only ever grows.
     */
    private final StringBuilder commandBuilder;

    public Select() {
        this.commandBuilder = new StringBuilder("new UiSelector()");
    }

    /**
     * The string becomes the literal start of the expression, for example another selector's
     * build() output, and later criteria are appended after it.
     */
    public Select(String select) {
        this.commandBuilder = new StringBuilder(select);
    }

    public Select checkable(boolean value) {
        commandBuilder.append(".checkable(").append(value).append(")");
        return this;
    }

    public Select checked(boolean value) {
        commandBuilder.append(".checked(").append(value).append(")");
        return this;
    }

    /**
     * The child's text is copied in as it stands at this call, so criteria added to the child
     * afterwards do not show up here.
     */
    public Select withChild(Select child) {
        commandBuilder.append(".childSelector(").append(child.build()).append(")");
        return this;
    }

    public Select className(String className) {
        commandBuilder.append(".className(\"").append(className).append("\")");
        return this;
    }

    /**
     * The regex is inserted as plain text inside quotes, so it must already be valid in the target
     * expression's string syntax.
     */
    public Select classNameMatches(String regex) {
        commandBuilder.append(".classNameMatches(\"").append(regex).append("\")");
        return this;
    }

    public Select clickable(boolean value) {
        commandBuilder.append(".clickable(").append(value).append(")");
        return this;
    }

    public Select description(String description) {
        commandBuilder.append(".description(\"").append(description).append("\")");
        return this;
    }

    public Select descriptionContains(String description) {
        commandBuilder.append(".descriptionContains(\"").append(description).append("\")");
        return this;
    }

    public Select descriptionMatches(String regex) {
        commandBuilder.append(".descriptionMatches(\"").append(regex).append("\")");
        return this;
    }

    public Select descriptionStartsWith(String description) {
        commandBuilder.append(".descriptionStartsWith(\"").append(description).append("\")");
        return this;
    }

    public Select enabled(boolean value) {
        commandBuilder.append(".enabled(").append(value).append(")");
        return this;
    }

    public Select focusable(boolean value) {
        commandBuilder.append(".focusable(").append(value).append(")");
        return this;
    }

    public Select focused(boolean value) {
        commandBuilder.append(".focused(").append(value).append(")");
        return this;
    }

    /**
     * Like withChild, this nests the other selector's text as of this call, here inside
     * fromParent(...).
     */
    public Select withParent(Select parent) {
        commandBuilder.append(".fromParent(").append(parent.build()).append(")");
        return this;
    }

    public Select index(int value) {
        commandBuilder.append(".index(").append(value).append(")");
        return this;
    }

    /**
     * In UiSelector, instance picks the nth match among all matches, while index above is the
     * element's position among its siblings.
     */
    public Select instance(int value) {
        commandBuilder.append(".instance(").append(value).append(")");
        return this;
    }

    public Select longClickable(boolean value) {
        commandBuilder.append(".longClickable(").append(value).append(")");
        return this;
    }

    public Select packageName(String packageName) {
        commandBuilder.append(".packageName(\"").append(packageName).append("\")");
        return this;
    }

    public Select packageNameMatches(String regex) {
        commandBuilder.append(".packageNameMatches(\"").append(regex).append("\")");
        return this;
    }

    public Select resourceId(String id) {
        commandBuilder.append(".resourceId(\"").append(id).append("\")");
        return this;
    }

    public Select resourceIdMatches(String regex) {
        commandBuilder.append(".resourceIdMatches(\"").append(regex).append("\")");
        return this;
    }

    /**
     * Scroll calls this with true on its container before wrapping the container in UiScrollable.
     */
    public Select scrollable(boolean value) {
        commandBuilder.append(".scrollable(").append(value).append(")");
        return this;
    }

    public Select selected(boolean value) {
        commandBuilder.append(".selected(").append(value).append(")");
        return this;
    }

    public Select text(String text) {
        commandBuilder.append(".text(\"").append(text).append("\")");
        return this;
    }

    public Select textContains(String text) {
        commandBuilder.append(".textContains(\"").append(text).append("\")");
        return this;
    }

    public Select textMatches(String regex) {
        commandBuilder.append(".textMatches(\"").append(regex).append("\")");
        return this;
    }

    public Select textStartsWith(String text) {
        commandBuilder.append(".textStartsWith(\"").append(text).append("\")");
        return this;
    }

    /**
     * Example: new Select().text("OK").clickable(true).build() gives new
     * UiSelector().text("OK").clickable(true). Calling build() again after adding criteria returns
     * the longer text.
     */
    public String build() {
        return commandBuilder.toString();
    }

}

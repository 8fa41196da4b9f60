/*
 * Single check that answers whether a given navigation target may be opened.
 */
package app.screen;

public interface NavigationGuard {

    boolean canNavigateTo(NavigationTarget navigationTarget);
}

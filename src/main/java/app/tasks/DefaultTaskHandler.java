/*
 * A final KoinHolder subclass with nothing of its own, so all behaviour is inherited.
 */
package app.tasks;

import holders.KoinHolder;

public final class DefaultTaskHandler extends KoinHolder {
}

/*
 * Asks its checkers in the order given and stops at the first refusal, so later checkers neither
 * run nor log. With no checkers at all it allows.
 */
package co.telrerix.util;

/**
 * Allows publishing only when every checker it holds does.
 */
public class MultiPublishableChecker implements PublishableChecker {

    private final PublishableChecker[] checkers;

    public MultiPublishableChecker(PublishableChecker... aCheckers) {
        checkers = aCheckers;
    }

    @Override
    public boolean canPublish() {
        for (PublishableChecker checker : checkers) {
            if (!checker.canPublish()) {
                return false;
            }
        }
        return true;
    }
}

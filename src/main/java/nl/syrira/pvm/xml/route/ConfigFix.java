/*
 * Runs as one link in a chain of pre-execution processes: it calls fix on each configured action
 * in list order, then runs the next process and returns its result, or returns null when no next
 * process is set.
 */
package nl.syrira.pvm.xml.route;

import java.util.List;

import nl.dorvolio.syrira.pvm.preexecution.PreExecutionProcess;
import nl.dorvolio.syrira.pvm.preexecution.ProcessResult;
import nl.dorvolio.syrira.pvm.service.controller.PostfixAction;

import org.apache.log4j.Logger;

/**
 * PreExecutionProcess which resolves problems by calling PostfixActions.
 *
 * @see PostfixAction
 */
public class ConfigFix implements PreExecutionProcess {

    private static final Logger LOGGER = Logger.getLogger(ConfigFix.class);

    private PreExecutionProcess next;
    private List<PostfixAction> actions;

    @Override
    public ProcessResult execute() {
        LOGGER.info("Executing pre-execution process: fix configuration");
        // An exception from any action stops the remaining actions and is rethrown as a
        // RuntimeException carrying its message, so the next process is not run.
        try {
            for (PostfixAction action : actions) {
                action.fix();
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return null == next ? null : next.execute();
    }

    public void setNext(PreExecutionProcess next) {
        this.next = next;
    }

    public void setActions(List<PostfixAction> actions) {
        this.actions = actions;
    }
}

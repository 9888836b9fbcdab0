/*
 * Runs one named module binding as an Eclipse background job through the injected ASE service and
 * keeps the per-name results for later reading. The service and the binding name are
 * field-injected, so both are in place before the job can be scheduled. Cancelling the job asks
 * the service to abort the same binding that run executes.
 */
package brilato.ase.gui.composite.job;

import brilato.ase.RunnableScript;
import brilato.ase.gui.l10n.Messages;
import brilato.ase.service.IASEService;

import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.services.nls.Translation;

public class ExecuteModuleBindingJob extends Job {
    
    public static final String EXECUTE_MODULE_BINDING_NAME = "EXECUTE_MODULE_BINDING_NAME";
    
    /**
     * Stays null until run has assigned it, so read it through getResults only after the job has
     * finished.
     */
    private Map<String, Optional<RunnableScript>> results;
    
    @Inject
    private IASEService aseService;
    
    @Inject
    @Named(EXECUTE_MODULE_BINDING_NAME)
    private String moduleBindingName;

    @Inject
    public ExecuteModuleBindingJob(@Translation Messages messages) {
        // The job's display name is the localized loading text, not the binding name.
        super(messages.loading_module_bindings);
    }

    /**
     * Overrides Job#run(IProgressMonitor)
     */
    @Override
    protected IStatus run(IProgressMonitor monitor) {
        results = aseService.executeModuleBinding(moduleBindingName);
        return Status.OK_STATUS;
    }

    @Override
    protected void canceling() {
        // Abort is keyed by the same injected name that run passed to executeModuleBinding.
        aseService.abortModuleBindingExecution(moduleBindingName);
        super.canceling();
    }

    public Map<String, Optional<RunnableScript>> getResults() {
        return results;
    }

}

/*
 * Checks the service on a fresh temporary folder per test, so each service starts with only the
 * preloaded items, and with an event broker whose every call just returns true. Storage is checked
 * by building a second service on the same folder, which reloads from disk. Running is checked
 * through the module binding's results, where a failed or aborted function maps to an empty
 * Optional.
 */
package brilato.ase.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import brilato.ase.Binding;
import brilato.ase.Function;
import brilato.ase.ModuleBinding;
import brilato.ase.Repository;
import brilato.ase.RunnableScript;
import brilato.ase.Snippet;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The stored scripts and the running of functions and module bindings, on the preloaded Geometry
 * module (input side, output area), its function Square area and its module binding Other
 * selections square (side is one more than the number of rows selected in other module bindings).
 */
public class ASEServiceTest {

  private static final String MODULE_BINDING = "Other selections square";

  /**
   * A new empty folder for each test, removed after it.
   */
  @Rule
  public TemporaryFolder data = new TemporaryFolder();

  private ASEService service;

  @Before
  public void start() {
    service = newService();
  }

  private ASEService newService() {
    // The proxy answers any broker call with true and delivers nothing.
    return new ASEService(data.getRoot(), (IEventBroker) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { IEventBroker.class }, (proxy, method, args) -> true));
  }

  @Test
  public void savedItemsSurviveANewServiceAndPreloadedOnesAreNotOnDisk() {
    service.save(new Repository(null, "Mine", "My snippets"));
    service.save(new Snippet(null, "Mine", "Double", "", "2 * 2"));
    // A second service on the same folder sees only what save wrote to disk.
    ASEService restarted = newService();
    Snippet snippet = restarted.getSnippets().get("Double");
    assertEquals("Mine", snippet.getCategory());
    assertEquals("2 * 2", snippet.getCode());
    assertTrue(new File(restarted.getRepositoryByName("Mine").getFile()).exists());
    // Preloaded items carry a resource URL as their file, which names no file on disk.
    assertFalse(new File(restarted.getRepositoryByName("Examples").getFile()).exists());
    assertFalse(new File(restarted.getSnippets().get("Hello").getFile()).exists());
  }

  @Test
  public void renamedRepositoryTakesItsSnippetsAlong() {
    service.save(new Repository(null, "Mine", ""));
    service.save(new Snippet(null, "Mine", "Double", "", "2 * 2"));
    Repository renamed = service.getRepositoryByName("Mine").copy();
    renamed.setName("Ours");
    // Selecting the old repository first shows that the selection moves to the renamed one.
    service.selectInSnippets(service.getRepositoryByName("Mine"));
    service.save(renamed);
    assertNull(service.getRepositoryByName("Mine"));
    assertEquals(renamed, service.getSelectedRepository());
    ASEService restarted = newService();
    assertEquals("Ours", restarted.getSnippets().get("Double").getCategory());
    // The preloaded Examples and Ours; Mine is not left behind on disk.
    assertEquals(2, restarted.getRepositories().size());
  }

  @Test
  public void moduleBindingRunsOnTheBoundValueAndAFailingFunctionGivesNoResult() {
    service.save(new Function(null, "Geometry", "Broken", "", "var area = noSuchFunction();"));
    // The bound table has two rows, so side is 2 + 1 = 3 and the area is 9, which the output
    // converter gives as "9 square units".
    service.bind(new Binding("selection", "", Map.of("table", List.of("a", "b")), Object::toString, Objects::equals));
    Map<String, Optional<RunnableScript>> results = service.executeModuleBinding(MODULE_BINDING);
    assertEquals("9 square units", results.get("Square area").get().getResult());
    assertEquals(Optional.empty(), results.get("Broken"));
  }

  @Test
  public void moduleBindingWithoutOutputConverterGivesTheModulesOutput() {
    // The input converter sets side to 6 and the output converter is empty, so the module's output
    // comes back as is: 6 * 6 = 36.
    service.save(new ModuleBinding(null, "Plain square", "Geometry", Set.of(), Set.of(), "var side = 6;", "", "result"));
    assertEquals("36", service.executeModuleBinding("Plain square").get("Square area").get().getResult());
  }

  @Test
  public void abortStopsARunningModuleBinding() throws Exception {
    service.save(new Function(null, "Geometry", "Endless", "", "while (true) {}"));
    CompletableFuture<Map<String, Optional<RunnableScript>>> run =
        CompletableFuture.supplyAsync(() -> service.executeModuleBinding(MODULE_BINDING));
    // The pause lets the endless function start; the run must still be going before the abort.
    Thread.sleep(300);
    assertFalse(run.isDone());
    service.abortModuleBindingExecution(MODULE_BINDING);
    // Waiting at most five seconds shows that the abort ends the run, leaving no result for the
    // endless function.
    assertEquals(Optional.empty(), run.get(5, TimeUnit.SECONDS).get("Endless"));
  }
}

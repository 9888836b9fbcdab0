package brilato.ase.gui;

import brilato.ase.gui.part.EditorPart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A started workbench, with its editor, on a fresh instance location for each test.
 */
public abstract class WorkbenchTest {

  /**
   * Each test gets a new, empty instance location, which JUnit deletes afterwards.
   */
  @Rule
  public TemporaryFolder data = new TemporaryFolder();

  protected TestWorkbench workbench;
  protected EditorPart editor;

  @Before
  public void start() throws Exception {
    workbench = new TestWorkbench(data.getRoot());
    editor = workbench.part(EditorPart.ID);
  }

  @After
  public void stop() {
    // Disposed after every test so the next one starts a workbench of its own.
    workbench.dispose();
  }
}

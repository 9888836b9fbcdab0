package brilato.ase.command;

/**
 * Store the editor's content as a new snippet, named through the snippet dialog.
 *
 */
public class SaveAsSnippet extends NewSnippet {

    public static final String ID = "brilato.ase.command.save_as_snippet";

    /**
     * Creates, not edits: edit is false, so the command runs with no selection.
     */
    public SaveAsSnippet() {
        super("brilato.ase.gui.command.save_as_snippet", false);
    }
}

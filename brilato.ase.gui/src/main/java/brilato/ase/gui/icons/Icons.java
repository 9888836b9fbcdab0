/*
 * Holds icon references as public string fields, one per icon. The parts receive an instance
 * through e4 @Translation injection, which fills each field from the message bundle by field name.
 * BindingsPart passes binding and value to ResourceManager.getPluginImage as image paths inside
 * the brilato.ase.gui plugin.
 */
package brilato.ase.gui.icons;

public class Icons {

  /**
   * Field names are the bundle keys, so renaming a field breaks its match with the bundle entry.
   */
  public String static_field;
  public String field;
  public String static_method;
  public String method;
  public String constructor;
  public String snippet;
  public String new_snippet_dialog;
  public String edit_snippet_dialog;
  public String module_binding;
  public String new_module_binding_dialog;
  public String edit_module_binding_dialog;
  public String function;
  public String new_function_dialog;
  public String edit_function_dialog;
  public String native_snippet;
  public String native_module_binding;
  public String native_function;
  public String native_module;
  public String native_repository;
  public String new_input_parameter_dialog;
  public String edit_input_parameter_dialog;
  public String interfaceIcon;
  public String classIcon;
  public String eval_instance;
  public String value;
  public String binding;
  public String repository;
  public String new_repository_dialog;
  public String edit_repository_dialog;
  public String select_binding;
  public String module;
  public String new_module_dialog;
  public String edit_module_dialog;
}

/*
 * Carries the GUI's user-visible text as public fields. These are validation messages for
 * snippets, module bindings, functions, parameters, repositories and modules, plus command status
 * text, labels, button captions and dialog titles. Parts receive an instance through e4
 * @Translation injection, which fills each String field from the locale's message bundle, using
 * the field name as the key. BindingsPart reads binding and value as its two column headers.
 */
package brilato.ase.gui.l10n;

/**
 * Field names double as bundle keys, so renaming a field without renaming its key in the
 * properties leaves the field unmatched.
 */
public class Messages {

  //Snippet
  public String snippet_invalid_name_empty;
  public String snippet_invalid_name_reserved;
  public String snippet_invalid_name_character;
  public String snippet_invalid_description_character;
  public String snippet_invalid_code_empty;
  public String snippet_invalid_repository_empty;
  public String there_are_invalid_fields;

  //Module binding
  public String module_binding_invalid_name_empty;
  public String module_binding_invalid_name_reserved;
  public String module_binding_invalid_name_character;
  public String module_binding_invalid_bindings_empty;
  public String module_binding_invalid_module_empty;
  public String module_binding_invalid_output_empty;
  public String module_binding_invalid_output_converter_empty;
  public String module_binding_invalid_output_character;
  public String module_binding_invalid_input_converter_empty;

  //Function
  public String function_invalid_name_empty;
  public String function_invalid_name_reserved;
  public String function_invalid_name_character;
  public String function_invalid_description_character;
  public String function_invalid_code_empty;
  public String function_invalid_module_empty;

  //Parameter
  public String parameter_invalid_parameter_empty;
  public String parameter_invalid_parameter_reserved;
  public String parameter_invalid_parameter_character;
  public String parameter_invalid_type_empty;
  public String parameter_invalid_type_character;

  //Repository
  public String repository_invalid_name_empty;
  public String repository_invalid_name_reserved;
  public String repository_invalid_name_character;
  public String repository_invalid_description_character;

  //Commands messages
  public String command_executed;
  public String command_can_executed_result;

  //Module
  public String module_invalid_name_empty;
  public String module_invalid_name_reserved;
  public String module_invalid_name_character;
  public String module_invalid_description_character;
  public String module_invalid_code_empty;
  public String module_invalid_input_empty;
  public String module_invalid_output_empty;
  public String module_invalid_output_character;

  //General
  public String loading_module_bindings;
  public String loading;

  //Binding
  public String invalid_module;
  public String binding_invalid_binding_empty;

  //System
  public Object ase_output;

  //Labels
  public String name;
  public String type;
  public String repository;
  public String description;
  public String function;
  public String module;
  public String parameter;
  public String code;
  public String simulation_code;
  /**
   * BindingsPart uses this as the header of its binding-name column, next to the column's binding
   * icon.
   */
  public String binding;
  public String variable;
  /**
   * BindingsPart uses this as the header of its value column, next to the value icon.
   */
  public String value;
  public String bindings;
  public String invalid_bindings;
  public String input_parameters;
  public String invalid_parameter;
  public String invalid_input;
  public String input_converter;
  public String invalid_input_converter;
  public String output;
  public String invalid_output;
  public String output_converter;
  public String invalid_output_converter;
  public String source_events_bindings;
  public String invalid_source_events_bindings;

  //Buttons
  public String add_button;
  public String remove_button;
  public String open_button;
  public String modify_button;
  public String button_ok;
  public String button_cancel;

  //Dialog titles
  public String evaluate;
  public String create;
  public String empty_output;
  public String create_a_new_snippet;
  public String edit_snippet;
  public String create_a_new_module_binding;
  public String edit_module_binding;
  public String create_a_new_function;
  public String edit_function;
  public String invalid_simulation_code;
  public String create_a_new_input_parameter;
  public String edit_input_parameter;
  public String invalid_name;
  public String invalid_repository;
  public String invalid_code;
  public String invalid_description;
  public String new_snippet;
  public String invalid_binding;
  public String select_binding;
  public String not_supported_information;
  public String create_a_new_module_of_functions;
  public String edit_module_of_functions;
  public String new_module_binding;
  public String new_input_parameter;
  public String new_function;
  public String new_module;
  public String edit_module;
  public String invalid_type;
  public String create_a_new_repository_of_snippets;
  public String edit_repository_of_snippets;
  public String new_repository;
  public String edit_repository;
}

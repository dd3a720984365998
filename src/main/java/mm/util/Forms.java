/*
 * Generates JSP-style page source from a tree-shaped form configuration plus a text file of named
 * HTML fragments. main hands three file paths to Parser.generate. It first loads the fragments
 * into a map, then builds one Form per top-level config node, with an Element and usually a Var
 * per child node. Each Form, or its Wrapper when one is configured, writes field declarations,
 * generated validation and JSON methods, and then the form markup. The markup goes through a
 * Template class chosen by name, and each Element dispatches on its type to one Template method.
 * The SPRING system property, read once into IS_SPRING, switches between annotation-based
 * validation with accessors and generated validate/validate_js/toJS/fromJS/getVars methods.
 */
package mm.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import mm.application.ApplicationContext;
import mm.servlet.Renderer;
import mm.servlet.Wrapper;
import mm.util.tree.TreeNode;

public class Forms
{

    /**
     * When true, every rendered element is bracketed by "<!--id-->" and "<!--$id-->" markers. The
     * field is public and not final, so it must be set before rendering starts to have any effect.
     */
    public static boolean DEBUG_ELEMENT = true;
    /**
     * Read once when the class loads, and only the exact string "true" turns it on. Var.toString
     * and Form.render both branch on it, so changing the property after loading has no effect.
     */
    public static boolean IS_SPRING = "true".equals(System.getProperty("SPRING") );

    /**
     * Turns null into an empty string so that optional attributes concatenated into the form tag
     * never print the word null.
     */
    public static String nn( String s)
    {
        return s == null ? "" : s ;
    }

    /**
     * Wraps a text in "${!...}" unless Validator.empty accepts it, it already starts with "$", or
     * it contains a "<%" scriptlet. For example, "Email" becomes "${!Email}". Form.render's
     * getVars output strips this wrapper off again.
     */
    private static String to_i18n(String title)
    {
        if(Validator.empty(title) || title.startsWith("$") || title.indexOf("<%")>=0)
        {
            return title ;
        }

        return "${!"+ title + "}" ;

    }

    /**
     * One control of a form, built by newElement from a child config node. It keeps every
     * attribute as a raw string and renders itself through its own template class. The form field
     * must be set before any CSS or label getter, isAlone, getFormType, other, or render of an
     * untyped element is called, because all of these read it.
     */
    public static class Element implements Renderer
    {
        private String id;
        private String type;
        private String name;
        private String title;

        private String value;
        private String place_holder;
        private String clazz;
        private String style;
        private String config;
        private String condition;
        private String params;
        private String description;
        private String explanation;
        private String explanation_title;
        private String template ;
        private String options;
        private String onclick;
        private String validation_state;

        private String[] other = null;
        private boolean wrapped_other = false;
        private boolean required ;

        private String control_css;
        private String label_css;
        private String label_params;
        private Form form;


        /**
         * Resolves in this order: the element's own control_css, then the form's control_only_css,
         * then the literal "controls".
         */
        public String getControlOnlyCSS()
        {
            if(!Validator.empty(control_css))
            {
                return control_css;
            }
            else if(!Validator.empty(form.control_only_css))
            {
                return form.control_only_css;
            }
            return "controls";
        }
        /**
         * Same chain as getControlOnlyCSS, except the form-level fallback is control_css instead
         * of control_only_css.
         */
        public String getControlCSS()
        {
            if(!Validator.empty(control_css))
            {
                return control_css;
            }
            else   
            {
                String ccsc = form.control_css;
                if ( !Validator.empty(ccsc))
                {
                    return ccsc;
                }
            }
            return "controls";
        }
        /**
         * Falls back from the element to the form and then to an empty string, so a template can
         * always concatenate the result.
         */
        public String getLabelCSS()
        {
            return !Validator.empty(label_css) ? label_css : ( !Validator.empty(form.label_css) ? form.label_css: "" );
        }
        public String getLabelParams()
        {
            return !Validator.empty(label_params) ? label_params : (!Validator.empty(form.label_params) ? form.label_params : "" );
        }

         
        public String getId()
        {
            return id;
        }

        public String getType()
        {
            return type;
        }

        public String getPlaceHolder()
        {
            return place_holder ;
        }

        public String getValidationState()
        {
            return validation_state;
        }

        public String getName()
        {
            return name;
        }

        public String getOnclick()
        {
            return onclick;
        }

        public String getConfig()
        {
            return config;
        }

        public String getTitle()
        {
            return title ;
        }

        public String getValue()
        {
            return value ;
        }

        public String getClazz()
        {
            return clazz ;
        }

        public String getStyle()
        {
            return style;
        }

        public String getParams()
        {
            return params ;
        }

        public String getExplanation()
        {
            return explanation;
        }

        /**
         * An empty explanation_title falls back to the element title, which is usually already
         * i18n-wrapped by to_i18n.
         */
        public String getExplanationTitle()
        {
            return Validator.empty(explanation_title)? title : explanation_title ;
        }


        public String getDescription()
        {
            return description;
        }

        /**
         * Elements whose config says alone="false" are kept in the form's not_alones set. The main
         * render loop skips them, so they appear only where another element lists them in its
         * "other" attribute.
         */
        public boolean isAlone()
        {
            return !form.not_alones.contains(this);
        }

        public boolean isRequired()
        {
            return required;
        }

        public boolean hasOthers()
        {
            return other != null && other.length > 0;
        }

        public String getFormType()
        {
            return form.type;
        }

        /**
         * Renders, in list order, the elements named in the slash-separated "other" attribute by
         * looking each one up in the form's name map. A name that is not found is reported on
         * stderr and skipped, and rendering continues. render calls this after its own markup
         * unless wrapped_other is set; otherwise it runs only when some caller invokes it.
         */
        public void other(PrintWriter out, ApplicationContext context) throws IOException
        {
            if (other == null)
            {
                return;
            }

            for (String other_name : other)
            {
                Element el = form.getElement(other_name);
                if (el == null)
                {
                    System.err.println(other_name + " NOT FOUND !!!");
                }
                else
                {
                    el.render(out,context);
                }
            }

        }


        /**
         * Writes the select options in one of three forms. "call:X" becomes the scriptlet "<%X;
         * %>", "string:..." is written raw, and anything else is an inline list. Each inline entry
         * emits a scriptlet that compares its value with the page variable named by getName(), so
         * the matching option is marked SELECTED when the page runs.
         */
        public void options(PrintWriter out, ApplicationContext context) throws IOException
        {
            if (options == null)
            {
                return;
            }

            if (options.startsWith("call:"))
            {
                String clazz = options.substring(5);
                out.println("<%" + clazz + "; %>");
            }
            else if(options.startsWith("string:"))
            {
                out.println(options.substring(7) );
            }
            else
            {

                // The separator needs whitespace on both sides of the comma. "m:Male , f:Female"
                // gives two options, while "m:Male,f:Female" stays a single option whose value is
                // "m" and whose title is "Male,f:Female".
                String[] opts = options.split("\\s+,\\s+");
                for (String opt : opts)
                {
                    // Only the first colon splits an entry, so "a:b:c" gives value "a" and title
                    // "b:c". An entry without a colon uses the same text for both value and title.
                    int r = opt.indexOf(":");
                    String value = opt;
                    String title = opt;
                    if (r >= 0)
                    {
                        value = opt.substring(0, r).trim();
                        title = opt.substring(r + 1).trim();
                    }

                    out.print("<option value=\"" + value + "\"  <%if(\"" + value + "\".equals(" + getName() + ")){%>SELECTED<%}%>>" + title +"</option>") ;
                }
            }
        }


        public String toString()
        {
            return "type=" + type + "  name=" + name + " class=" + clazz;
        }

        /**
         * Copies the node's attributes into a new Element. The name is always the node ID. The id
         * comes from "eid" and falls back to the node ID, then to the name. The title defaults to
         * the node's name before i18n wrapping. The form field is left unset here, and
         * Form.newForm assigns it right after.
         */
        private static Element newElement(TreeNode node)
        {

            Element cs = new Element();
            cs.name = node.getID();
            cs.id = node.getString("eid");
            if(Validator.empty( cs.id))
            {
                cs.id = node.getID();
            }
            cs.params = node.getString("params", "");
            cs.title = to_i18n(node.getString("title", node.getName())) ;


            cs.type = node.getType();


            // A second fallback for when the node ID is itself empty. In that case the name is
            // empty too, so id ends up as whatever the name holds.
            if (Validator.empty(cs.id))
            {
                cs.id = cs.name;
            }

            cs.value = node.getString("value", "");
            cs.clazz = node.getString("class", "");
            cs.style = node.getString("style", "");

            // Only these four types get the extra class. For example, class "wide" on a text field
            // becomes "wide form-control", and an empty class becomes " form-control".
            if ("text".equals(cs.type) || "textarea".equals(cs.type) || "password".equals(cs.type) || "select".equals(cs.type))
            {
                cs.clazz += " form-control";
            }
            cs.control_css = node.getString("control_css", "");
            cs.label_css = node.getString("label_css", "");
            cs.label_params = node.getString("label_params", "");
            cs.onclick = node.getString("onclick", "");
            cs.place_holder = to_i18n(node.getString("placeholder", ""));
            cs.config = node.getString("config", "");
            cs.explanation = node.getString("explanation", "");
            cs.explanation_title = node.getString("explanation_title", "");
            cs.description = to_i18n(node.getString("description", ""));

            cs.condition = node.getString("condition");
            cs.validation_state = node.getString("validation_state");
            cs.template = node.getString("template", true);

            cs.options = node.getString("options");

            // A slash-separated list of element names. For example, "city/zip" makes this element
            // also render the elements named city and zip through other().
            String other = node.getString("other");
            cs.wrapped_other = "true".equals(node.getString("wrapped_other"));

            if (other != null)
            {
                cs.other = other.split("/");
            }

            // Normalised to an empty string so templates can concatenate the validation state
            // without a null check.
            if (cs.validation_state == null)
            {
                cs.validation_state = "";
            }

            return cs;
        }




        /**
         * Instantiates the element's template class by name through reflection on every call. If
         * loading or instantiation fails, the stack trace is printed and the method returns before
         * writing anything, including the condition wrapper. Otherwise it writes the optional
         * condition opener and the debug marker, dispatches on type, renders the "other" elements,
         * and closes the wrapper.
         */
        public void render(PrintWriter out, ApplicationContext context) throws IOException
        {

            Template t = null;

            try
            {
                Class c = Class.forName(template);
                t = (Template) c.newInstance();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }

            // The condition is a Java expression placed in an if scriptlet, so the element's
            // markup appears only when the expression is true at page run time. The matching
            // "<%}%>" is written at the end of this method.
            if (condition != null)
            {
                out.println("<%if(" + condition + "){%>");
            }

            if(DEBUG_ELEMENT) out.println("<!--"+id+"-->");


            // An untyped element writes the fragment loaded from the elements file under the key
            // equal to this element's id.
            if (type == null)
            {
                String content = form.text_elements.get(id) ;
                out.println(content) ;
            }
            else if ("text".equals(type))
            {
                t.text(out, context, this);
            }
            else if ("textarea".equals(type))
            {
                t.textarea(out, context, this);
            }
            else if ("select".equals(type))
            {
                t.select(out, context, this);
            }
            else if ("submit".equals(type))
            {
                t.submit(out, context, this);

            }
            else if ("button".equals(type))
            {
                t.button(out, context, this);
            }
            else if ("hidden".equals(type))
            {
                t.hidden(out, context, this);
            }
            else if ("password".equals(type))
            {
                t.password(out, context, this);
            }
            else if ("radio".equals(type))
            {
                t.radio(out, context, this);
            }
            else if ("checkbox".equals(type))
            {
                t.checkbox(out, context, this);
            }
            else if ("file".equals(type))
            {
                t.file(out, context, this);
            }
            else if (type.startsWith("call:"))
            {
                // "call:control:" delegates to Template.control. "call:function:expr" writes
                // "<%expr; %>"; the 14 skipped characters are the length of "call:function:". Any
                // other "call:Name" writes "<%Name.render(out,context); %>".
                if (type.startsWith("call:control:"))
                {
                    t.control(out, context, this);
                    
                }
                else if (type.startsWith("call:function:"))
                {
                    String exp = type.substring(14);
                    out.println("<%" + exp + "; %>");
                }
                else
                {
                    String clazz = type.substring(5);
                    out.println("<%" + clazz + ".render(out,context); %>");
                }
            }
            else if(type.startsWith("string:"))
            {
                out.println(type.substring(7));
            }
            else
            {
                // An unknown type is not caught anywhere in this class. It propagates through
                // Form.render and Parser.generate out of main, ending generation part-way through
                // the output.
                throw new RuntimeException("Not a valid type : " + type);
            }
            // Elements listed in "other" are written right after this element's own markup, inside
            // its condition block, unless wrapped_other is set.
            if(!wrapped_other) other(out,context);

            if(DEBUG_ELEMENT) out.println("<!--$"+id+"-->");

            if (condition != null)
            {
                out.println("<%}%>");

            }

        }
    }

    /**
     * One field of the generated page class, with a type that defaults to String. It is created
     * either from the form's "vars" list or for a child element. doRead marks element-backed vars;
     * only those produce validation code or client rules, and in declarations they print with a
     * "!" prefix.
     */
    private static class Var
    {
        String protection = IS_SPRING ? "public" : "public" ;
        String name;
        String def;
        String type = "String";
        String condition;

        boolean doRead;
        /**
         * Class name used in the generated code both as the type and as the factory, through
         * getInstance(). A child's "validator" attribute replaces it in Form.newForm.
         */
        String validator = "mm.util.Validator" ;
        String validationspec;
        String validationspec_js;
        String validationspec_msg;

        Element element;

        public Var(String name)
        {
            this.name = name;
        }

        public Var(String name, String type)
        {
            this.type = type;
            this.name = name;
        }

        /**
         * Splits the declaration at its last space, or its last tab if it has no space. "int
         * count" gives type "int" and name "count", and "Map<String, String> m" gives type
         * "Map<String, String>" and name "m". Text without whitespace becomes a String var with
         * that name. After trim, the split index is never 0.
         */
        static Var newVar(String declaration)
        {
            declaration = declaration.trim();

            int idx = declaration.lastIndexOf(" ");

            if (idx < 0)
            {
                idx = declaration.lastIndexOf("\t");
            }

            if (idx > 0)
            {
                String name = declaration.substring(idx + 1).trim();
                String type =  declaration.substring(0, idx).trim();

                return new Var(name, type);
            }

            return new Var(declaration);
        }

        /**
         * Produces the declaration text that Form.render puts inside "<%! ... %>". A read String
         * var prints as "!" plus its name, and anything else prints as "type name". In Spring mode
         * each slash-separated entry of the validation spec is appended as an annotation. For
         * example, spec "NotNull/Email" on a read var "email" gives "!email\t@NotNull\t@Email".
         */
        public String toString()
        {
            if(!IS_SPRING)  
            {
               if( "String".equals(type) && doRead)
               {
                    return "!" + name;
               }
    
               if("public".equals(protection)) 
               { 
                    return type + " " + name; 
               }
               return  protection+" "+type + " " + name;
            }
            else
            {
                StringBuilder sb = new StringBuilder() ;
                if( "String".equals(type) && doRead)
                {
                     sb.append("!" + name);
                }
                //By default, it is "public"
                else if("public".equals(protection)) 
                { 
                     sb.append(type + " " + name); 
                }
                else
                {
                    sb.append(  protection+" "+type + " " + name);
                }

                if( validationspec != null && validationspec.length()>0)
                {
                    for (String validator : validationspec.split("/"))
                    {
                        sb.append("\t@" + validator);
                    }
                }

                return sb.toString() ;
            }

        }


        /**
         * Builds Java source that stores an error in name_error. It returns null when the var is
         * not read or has no spec. The spec holds alternatives separated by "|", each written
         * "cond?v1/v2". With more than one alternative every one must contain "?", or a
         * RuntimeException stops generation. For "a>0?notnull|b?email" on var x, the output is the
         * validator declaration, then "if(a>0){" with the notnull check and "}", then "else
         * if(b){" with the email check and "}".
         */
        public String validate()
        {
            if(!doRead)
            {
                return null ;
            }

            if (validationspec == null || validationspec.length() == 0)
            {
                return null;

            }

            StringBuilder sb = new StringBuilder();

            sb.append("\n" + validator + " " + name + "_VALIDATOR_=" + validator + ".getInstance(); \n");

            String[] or_parts = validationspec.split("\\|");

            for (int i = 0; i < or_parts.length; i++)
            {
                String vs = or_parts[i];

                int condition_pos = vs.indexOf("?");
                if (or_parts.length > 1 && condition_pos < 0)
                {
                    throw new RuntimeException("Option not specfied :" + validationspec);
                }

                if (condition_pos > 0)
                {
                    String prefix = (i > 0 ? "else " : "");
                    sb.append(prefix).append("if(" + vs.substring(0, condition_pos) + "){\n");
                }

                if (condition_pos > 0)
                {
                    vs = vs.substring(condition_pos + 1);
                }

                String[] validators = vs.split("/");

                _validate(sb, validators);

                if (condition_pos > 0)
                {
                    sb.append("}\n");
                }

            }

            return sb.toString();
        }

        /**
         * Translates the validation spec into client-side rule text, joined by commas. notnull
         * becomes required:true, email becomes email:true, url becomes url:true, and
         * limit(min,max) becomes rangelength:[min,max]. Every other validator name is ignored. A
         * spec that yields no known rule returns an empty string, not null.
         */
        public String validate_rules_js()
        {
            if(!doRead)
            {
                return null ;
            }
            if (validationspec == null || validationspec.length() == 0)
            {
                return null;
            }

            StringBuilder sb = new StringBuilder();

            String[] or_parts = validationspec.split("\\|");

            for (int j = 0; j < or_parts.length; j++)
            {
                String[] validators = or_parts[j].split("/");

                for (String v : validators)
                {
                    if ("notnull".equals(v))
                    {
                        String p = sb.length() > 0 ? "," : "";
                        sb.append(p).append("required:true");

                    }

                    if ("email".equals(v))
                    {
                        String p = sb.length() > 0 ? "," : "";
                        sb.append(p).append("email:true");
                    }

                    if ("url".equals(v))
                    {
                        String p = sb.length() > 0 ? "," : "";
                        sb.append(p).append("url:true");
                    }

                    // For "limit(3, 20)", the numbers are taken between "limit(" and the first
                    // comma and between that comma and the last ")", giving "rangelength:[3,20]".
                    // Non-numeric bounds throw NumberFormatException from parseInt.
                    if (v.startsWith("limit("))
                    {
                        int comma = v.indexOf(",");
                        int lastParent = v.lastIndexOf(")");

                        int min = Integer.parseInt(v.substring(6, comma).trim());
                        int max = Integer.parseInt(v.substring(comma + 1, lastParent).trim());

                        String p = sb.length() > 0 ? "," : "";
                        sb.append(p).append("rangelength:[" + min + "," + max + "]");
                    }
                }
            }

            return sb.toString();
        }

        /**
         * Turns each validator into one guarded assignment. "notnull" becomes
         * name_VALIDATOR_.check_notnull(name), "limit(3,20)" becomes check_limit(name,3,20), and
         * "call:expr" is used verbatim as the right-hand side. The "name_error == null" guard
         * means the first failing check keeps its message and later checks are skipped. The var's
         * condition, when present, wraps each assignment separately.
         */
        private void _validate(StringBuilder sb, String[] validators)
        {
            for (String v : validators)
            {
                String validator_method = null;
                String vs = v.trim();

                if (vs.startsWith("call:"))
                {
                    validator_method = vs.substring(5);
                }
                else
                {

                    int parent = vs.indexOf("(");

                    String validator = "check_" + vs;

                    String constructor_param = name;

                    if (parent > 0)
                    {
                        validator = "check_" + vs.substring(0, parent).trim();
                        // The parameter text runs up to the first ")", so nested parentheses
                        // inside the parameters cut it short.
                        String additional_param = vs.substring(parent + 1, vs.indexOf(")")).trim();

                        if (additional_param.length() > 0)
                        {
                            constructor_param += "," + additional_param;
                        }

                    }

                    validator_method = name + "_VALIDATOR_." + validator + "(" + constructor_param + ")";
                }

                if (condition != null)
                {
                    sb.append("if(" + condition + "){\n");
                }

                sb.append("if(" + name + "_error == null )");
                sb.append(name + "_error = " + validator_method + ";\n");

                if (condition != null)
                {
                    sb.append("}");
                }

            }
        }
    }

    /**
     * One form, built from a top-level config node. It keeps its elements in config order
     * (renderers), by name (map), and by the alone="false" flag (not_alones), along with its vars
     * and the fragment map shared by all forms.
     */
    private static class Form implements Renderer
    {
        private String clazz;
        private String id;
        private String title;
        private String before_form;
        private String after_form;

        private String impl_classes;
        private String ext_class;
        private Wrapper wrapper ;


        private String action;
        private String method;
        private String params;
        private String type;
        private String validate_rules;
        private String pre_validation = null;
        private String post_validation = null;
        private String header  ;
        private boolean show_form_tag = true;
        private boolean show_js_validate = true;
        private boolean show_section_side = false ;

        private String control_css;
        private String control_only_css;
        private String label_css;
        private String label_params;
        private Template template = null;
        private Map<String, String> text_elements;

        /**
         * Keyed by child ID. If two children share an ID, the later one replaces the earlier here,
         * while both stay in renderers.
         */
        private Map<String, Element> map = new HashMap<String, Element>();
        private Collection<Element> renderers = new LinkedList<Element>();
        private HashSet<Element> not_alones = new HashSet<Element>();

        private Collection<Var> vars = new LinkedList<Var>();


        Element getElement(String name)
        {
            return map.get(name);
        }

        public String toString()
        {
            return "Class=" + clazz + " renderers= " + renderers.size() + "\n" + renderers;
        }


        /**
         * Handles before_form and after_form specs. "call:" gives a scriptlet, "string:" gives raw
         * text, and "html:ref" gives the loaded fragment named ref. A spec with any other prefix
         * writes nothing.
         */
        private void _html(PrintWriter out, String html_spec) throws IOException
        {
            if(html_spec == null) return ;

            if(html_spec.startsWith("call:"))
            {
                 html_spec = html_spec.substring(5); 
                  out.println("<%"+html_spec+"; %>");
            } 
            else if(html_spec.startsWith("string:"))
            {
                out.println(html_spec.substring(7));
            }
            else  if (html_spec.startsWith("html:"))
            {

                String ref = html_spec.substring(5);

                String html = text_elements.get(ref);
                out.println(html);
            }
        }

        /**
         * Reads the form attributes and children. method defaults to "post". show_form_tag and
         * show_js_validate stay true unless set to exactly "false", and show_section_side is on
         * only for exactly "true". The wrapper is optional: if it fails to load, the stack trace
         * is printed and the field stays null, so generate falls back to plain render.
         */
        private static Form newForm(TreeNode node, Map<String, String> text_elements)
        {
            Form f = new Form();
            f.text_elements = text_elements;

            f.clazz = node.getString("class");
            f.header = node.getString("header");
            f.validate_rules = node.getString("validate_rules");
            f.impl_classes = node.getString("implements");
            f.ext_class = node.getString("extends");


            f.control_css = node.getString("control_css", true);
            f.control_only_css = node.getString("control_only_css", true);
            f.label_css = node.getString("label_css", true);
            f.label_params = node.getString("label_params");
            f.params = node.getString("params", true);
            f.type = node.getType();
            f.before_form = node.getString("before_form");
            f.after_form = node.getString("after_form");

            f.method = node.getString("method");
            if (f.method == null)
            {
                f.method = "post";
            }

            f.pre_validation = node.getString("pre_validation");
            f.post_validation = node.getString("post_validation");

            f.action = node.getString("action");
            f.title = to_i18n(node.getString("title"));

            f.id  = node.getString("eid") ;

            f.show_form_tag = !"false".equals(node.getString("show_form_tag"));
            f.show_js_validate = !"false".equals(node.getString("show_js_validate"));
            f.show_section_side = "true".equals(node.getString("show_section_side"));

            if(Validator.empty(f.id))
            {
                f.id = node.getID() ;
            }


            // Without a form template nothing can be rendered, so a failure here ends the program
            // with status 1.
            try
            {
                Class c = Class.forName(node.getString("template", true));
                f.template = (Template) c.newInstance();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.exit(1);
            }

            // Extra declarations from the "vars" attribute, such as "int count/String note". These
            // have no element and doRead false, so they get no validation, rules or Spring
            // accessors, but they do appear in toJS and, when String-typed, in fromJS.
            String vars_spec = node.getString("vars");
            if (vars_spec != null)
            {
                for (String var_spec : vars_spec.split("/"))
                {
                    Var v = Var.newVar(var_spec);
                    f.vars.add(v);
                }
            }

            String wrapper = node.getString("wrapper",true);
            if(wrapper != null)
            {
                try
                {
                    f.wrapper =(Wrapper)Class.forName(wrapper).newInstance();
                }
                catch(Exception e)
                { 
                    e.printStackTrace(); 
                }
            }

            // Each child becomes an Element tied to this form. A child with an ordinary type gets
            // a String var named by its ID. "call:", "string:" and untyped children get a var only
            // through an explicit "var" declaration.
            for (TreeNode child : node.getChildren())
            {
                Element r = Element.newElement(child);
                r.form = f;

                String name = child.getID();
                Var v = null;

                if(child.getType() != null && (!child.getType().startsWith("call:")) && (!child.getType().startsWith("string:")) )
                {
                    v = new Var(name);
                    v.doRead = true;
                }
                else
                {
                    String v_spec = child.getString("var");


                    if (v_spec != null)
                    {
                        v = Var.newVar(v_spec);
                        v.doRead = true;
                    }
                }

                // Only element-backed vars pass through here, so valid, valid_js and valid_msg are
                // set only on vars whose element is non-null. Form.render depends on that when it
                // keys messages by element id.
                if (v != null)
                {
                    v.element = r;
                    v.condition = child.getString("condition");
                    String vv = child.getString("validator");

                    if (vv != null)
                    {
                        v.validator = vv;
                    }

                    f.vars.add(v);
                    String validation_spec = child.getString("valid");
                    if (!Validator.empty(validation_spec))
                    {
                        v.validationspec = validation_spec;
                    }

                    String validation_spec_js = child.getString("valid_js");
                    if (!Validator.empty(validation_spec_js))
                    {
                        v.validationspec_js = validation_spec_js;
                    }

                    v.validationspec_msg = child.getString("valid_msg");
                }



                f.map.put(name, r);
                f.renderers.add(r);

                // Elements marked alone="false" are still stored in map and renderers. They are
                // skipped only by the plain render loop in Form.render.
                if ("false".equals(child.getString("alone")))
                {
                    f.not_alones.add(r);
                }
            }

            return f;
        }

        /**
         * Writes the whole page section in a fixed order: markers and page directives, the
         * before_form fragment, field declarations, generated methods, the template header, form
         * tag and elements, the closing tags, client validation, and the after_form fragment. One
         * pass over vars fills several builders that are written out later, so that pass has to
         * finish before any method text is printed.
         */
        public void render(PrintWriter out, ApplicationContext context) throws IOException
        {
            
            out.println("<!--=========================================CODE====================================================-->") ;
            out.println("<!--@class=" + clazz + "-->");

            Class c = null;

            // The superclass is loaded only to find out which public fields it already has, so
            // those are not declared again. If loading fails, c stays null and every var and error
            // field is declared.
            if (!Validator.empty(ext_class))
            {
            	try
            	{
                        c = Class.forName(ext_class);
            	}
            	catch (Exception e)
            	{
                    e.printStackTrace();
            	}
                out.println("<%@page extends= \"" + ext_class + "\" %>");
            }
            
            if (IS_SPRING)
            {
                out.println("<%@page import = \"javax.validation.constraints.*\" %>");
                out.println("<%@page import = \"org.hibernate.validator.constraints.*\" %>");
                out.println("<%@page import = \"static mm.spring.Support.*\" %>");
            }

            if (!Validator.empty(impl_classes))
            {
                out.println("<!--@implements=" + impl_classes + "-->");
            }

            if(before_form != null)
            {
                _html(out,before_form);
            }
            out.println("<%! validation_error %>");
            out.println("<%! success_message %>");
            
            StringBuilder sb = new StringBuilder();

            StringBuilder validation_error_sb = new StringBuilder();

            StringBuilder validation_error_check_sb = new StringBuilder();

            StringBuilder validation_rules_sb = new StringBuilder();

            StringBuilder validation_messages_js_sb = new StringBuilder();

            StringBuilder accessors_sb = new StringBuilder() ;

            for (Var v : vars)
            {
                boolean decl_var = false;
                boolean decl_error = false;

                // getField sees only public fields, inherited ones included, and throws for a
                // missing name. The empty catch blocks leave the flag false, which means the field
                // gets declared.
                if (c != null)
                {
                    try
                    {
                        decl_var = c.getField(v.name) != null;
                    }
                    catch (Exception e)
                    {
                    }

                    try
                    {
                        decl_error = c.getField(v.name + "_error") != null;
                    }
                    catch (Exception e)
                    {
                    }

                }

                if(!decl_var)
                {
                    out.println("<%!" + v + " %>");
                }

                
                // Spring accessors are generated only for element-backed vars, and never for
                // submit buttons.
                if(IS_SPRING && v.element != null && ! "submit".equals(v.element.type))
                {

                    // The name's first letter is upper-cased, so "email" gives getEmail and
                    // setEmail(String), typed as the variable is. The name must not be empty.
                    accessors_sb.append("\n\tpublic " + v.type + " get" + v.name.substring(0,1).toUpperCase()+v.name.substring(1) + "(){return "+v.name+";}") ;
                    accessors_sb.append("\n\tpublic void set" + v.name.substring(0,1).toUpperCase()+v.name.substring(1) + "(" + v.type + " "+v.name+"){this."+v.name+"="+v.name+";}") ;
                    

                }

                String validation = v.validate();

                String validation_rules_js = v.validate_rules_js();

                // Built-in rules and raw valid_js text are joined. For example, "required:true"
                // plus "minlength:2" gives "required:true,minlength:2", which is stored as
                // "elementId:{required:true,minlength:2}". Rules and messages are keyed by element
                // id, not by var name.
                if(validation_rules_js == null) validation_rules_js = "" ;

                if(!Validator.empty(v.validationspec_js))
                {
                    validation_rules_js = validation_rules_js.length() == 0? v.validationspec_js : validation_rules_js+","+ v.validationspec_js;
                }

                if (!Validator.empty(validation_rules_js) && v.element != null)
                {
                    if (validation_rules_sb.length() > 0)
                    {
                        validation_rules_sb.append(",");
                    }

                    validation_rules_sb.append(v.element.getId()).append(":{").append(validation_rules_js).append("}");

                }

                if (!Validator.empty(v.validationspec_msg))
                {
                    if (validation_messages_js_sb.length() > 0)
                    {
                        validation_messages_js_sb.append(",");
                    }

                    validation_messages_js_sb.append(v.element.getId()).append(":{").append(v.validationspec_msg).append("}");

                }

                // Outside Spring mode, each var's validation code goes into the validate body, its
                // error field is declared unless inherited, and "x_error == null" joins a chain
                // such as "a_error == null && b_error == null".
                if (validation != null && ! IS_SPRING )
                {
                    sb.append(validation);
                    
                    if(!decl_error)
                    {
                        out.println("<%!" + v.name + "_error %>");
                    }
                    if (validation_error_check_sb.length() > 0)
                    {
                        validation_error_check_sb.append(" && ");
                    }
                    validation_error_check_sb.append(v.name + "_error == null");
                    validation_error_sb.append("if("+v.name+"_error != null)msgs_js.put(\""+v.name+"_error\", "+v.name + "_error);\n");
                }
            }

            if(IS_SPRING)
            {
                // Spring mode gets only the accessors, an Errors holder, and an _err_ helper. No
                // validate or JSON methods are generated.
                out.println("<%!") ;

                out.println(accessors_sb);

                out.println("\n\tpublic transient org.springframework.validation.Errors _ERRORS_ ;") ;
                
                out.println("final private String _err_(mm.application.ApplicationContext context, String field){return error(context, _ERRORS_,field);} %>") ;
                
                
            }
            else
            {
              out.println("<%!") ;
              
                out.println("public boolean validate(){");


                // A pre_validation value with "(" after its first character is used as a complete
                // expression. Otherwise it is treated as a method name and called with this, so
                // "checkAll" becomes "checkAll(this)". post_validation follows the same rule.
                if (!Validator.empty(pre_validation))
                {
                    if (pre_validation.indexOf("(") > 0)
                    {
                        out.println("boolean _checked_ = " + pre_validation + ";");
                    }
                    else
                    {
                        out.println("boolean _checked_ = " + pre_validation + "(this);");
                    }
                }
                else
                {
                    out.println("boolean _checked_ = true ; ");
                }

                out.println(sb.toString());

                if (!Validator.empty(post_validation))
                {
                    if (post_validation.indexOf("(") > 0)
                    {
                        out.println("_checked_ = _checked_ && " + post_validation + ";");
                    }
                    else
                    {
                        out.println("_checked_ = _checked_ && " + post_validation + "(this);");
                    }
                }

                // The generated validate returns true only when the pre-check, the post-check and
                // every var error check all pass.
                if (validation_error_check_sb.length() == 0)
                {
                    out.println("return _checked_ ;");
                }
                else
                {
                    out.println("return _checked_ && " + validation_error_check_sb + ";");
                }
                out.println("}\n\n");



                // Collects each non-null x_error under the key "x_error". validation_error takes
                // precedence over success_message, so at most one of the two is added.
                out.println("public net.sf.json.JSONObject validate_js(){ net.sf.json.JSONObject msgs_js = new net.sf.json.JSONObject();");
                out.println(validation_error_sb);
                out.println("if(validation_error != null)msgs_js.put(\"validation_error\", validation_error);");
                out.println("else if( success_message != null)msgs_js.put(\"success_message\", success_message);");
                out.println("return msgs_js;");
                out.println("}\n\n");


                out.println("public net.sf.json.JSONObject toJS(){ net.sf.json.JSONObject json = new net.sf.json.JSONObject();");

                for (Var v : vars)
                {
                    out.println("\tjson.put(\""+v.name+"\", "+ v.name+ ");") ;
                }


                out.println("return json;") ;
                out.println("}\n\n");


                // Only String vars are read back, and a missing key gives an empty string. Vars of
                // other types keep their current values.
                out.println("public void fromJS(net.sf.json.JSONObject json){");
                    for (Var v : vars)
                    {
                        if( "String".equals(v.type))
                        { 
                            out.println("\tthis."+v.name+" = json.optString(\""+v.name+"\", \"\");") ;
                        }
                        
                    }
                out.println("}\n\n");

                // Maps each element-backed var name to its label. "${!Email}" is unwrapped to
                // "Email", while titles without that wrapper are written as they are.
                out.println("public static Map<String,String> getVars(){ Map<String,String> map = new LinkedHashMap<String,String>();");
                    for (Var v : vars)
                    {
                       if(v.element ==  null) continue ;
                       String title = v.element.title ;

                       if(title == null) continue;
                       
                       if(title.startsWith("${!") && title.endsWith("}"))
                       {
                            title = title.substring(3,title.length()-1) ;
                       }

                        out.println("\tmap.put(\""+v.name+"\", \""+ title + "\");") ;
                        
                    }

                    out.println(" return map;}\n\n");

                out.println("%>\n\n");
            }


            template.header(out,context,header);

            if (show_form_tag)
            {
                // params is inserted raw inside the tag, so it can carry extra attributes. nn
                // keeps null params or action out of the output.
                out.println("<form method=" + method + " id='" + id + "' " + nn(params) + " action='" + nn(action) + "'>");
            }

            template.begin_form(out, context,nn(title));

            template.messages(out,context);

            // With show_section_side on, every element whose id starts with "show_section_side_"
            // opens a row: that element goes in a left column, and the elements after it go in a
            // right column until the next such element closes the row with an hr. These section
            // elements are rendered even when they are marked alone="false".
            boolean section_div_side  = false ;
            for (Element r : renderers)
            {
                if(show_section_side && r.id.startsWith("show_section_side_"))
                {
                    if(section_div_side)
                    {
                        out.print("</div></DIV><hr>");
                    }

                    section_div_side = true ;

                    out.print(  "<DIV class='row'><div class='col-sm-5'>");
                    r.render(out, context);
                    out.print("</div><div class='col-sm-7'>");
                }
                else
                {
                    if(not_alones.contains(r))
                    {
                        continue ;
                    }
    
                    r.render(out, context);
                }


            }

            if(show_section_side && section_div_side) out.print("</div></DIV>");

            template.end_form(out, context);

            if (show_form_tag)
            {
                out.println("</form>");
            }
            out.flush();

            // Form-level validate_rules text is appended after the per-element rules, separated by
            // a comma.
            if (!Validator.empty(validate_rules))
            {
                if (validation_rules_sb.length() > 0)
                {
                    validation_rules_sb.append(",");
                }
                validation_rules_sb.append(validate_rules);
            }

            // Client validation is written only when some rule exists. With show_js_validate off,
            // the block is still written but wrapped in "<%if(false){%>" so it never runs, and its
            // begin marker says "static".
            if (validation_rules_sb.length() > 0)
            {
                if(!show_js_validate)
                {
                    out.println("<%if(false){%>");

                }

                out.println("<!-----#begin "+(show_js_validate? "": "static")+" js_validate()---->");

                template.js_validate(out, context, id, validation_rules_sb.toString(), validation_messages_js_sb.toString());

                out.println("\n<!-----#end --->");

                if(!show_js_validate)
                {
                    out.println("<%}%>");
                }
            }

            if(after_form != null)
            {
                _html(out,after_form);
            }
            
            out.println("\n<!--=========================================#CODE====================================================-->\n\n\n\n");

        }

    }

    /**
     * Reads the two inputs and drives rendering for every form.
     */
    private static class Parser
    {
        /**
         * The fragments are read first because every Form's text elements and html: specs look
         * them up. Wrappers and forms are rendered with a null context, so Template and Wrapper
         * implementations must not depend on one during generation.
         */
        public static void generate(InputStream form_xml, InputStream elements_js, PrintWriter out) throws IOException
        {
        
            Map<String, String> js = parse_elements(elements_js);

            Collection<Form> forms = parse(form_xml, js);

            for (Form f : forms)
            {
                if(f.wrapper!= null)
                {
                    f.wrapper.render(out,null,f) ;
                }
                else
                {
                    f.render (out,null);
                }
            }

            out.flush();

        }
        /**
         * A fragment starts at a line that is entirely one comment containing "#begin". Its name
         * runs from after "#begin" to the next "-", so "<!--#begin box-->" names "box", while
         * "#begin my-box" names only "my". The following lines are joined without line breaks
         * until a comment line containing "#end". If no end line appears, that fragment is
         * dropped.
         */
        private static Map<String, String> parse_elements(InputStream in) throws IOException
        {
    
            Map<String, String> map = new HashMap<String, String>();

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            String line = null;

            while ((line = reader.readLine()) != null)
            {

                String ref = null;

                if (line.startsWith("<!--") && line.endsWith("-->"))
                {
                    int begin = line.indexOf("#begin");
                    if (begin > 0)
                    {
                        ref = line.substring(begin + 6, line.indexOf("-", begin)).trim();
                    }
                }

                if (ref == null) continue;

                StringBuilder content = new StringBuilder();

                while ((line = reader.readLine()) != null)
                {
                    if (line.startsWith("<!--") && line.endsWith("-->") && line.indexOf("#end") > 0)
                    {
                        map.put(ref, content.toString());
                        break;
                    }

                    content.append(line);
                }
            }
            return map;
        }

        /**
         * Parses the config with the tree parser under the root name "CONFIG" and turns each
         * top-level child into a Form, keeping their order.
         */
        private static Collection<Form> parse(InputStream in, Map<String, String> text_elements) throws IOException
        {
            Collection<Form> forms = new LinkedList<Form>();

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            TreeNode[] children = new mm.util.tree.Parser().parse(reader, "CONFIG").getChildren();

            for (TreeNode child : children)
            {
                forms.add(Form.newForm(child, text_elements));
            }

            return forms;
        }


    }


    /**
     * The arguments are the config file, the fragment file, and the output file, in that order.
     * The output is written as UTF-8. Missing arguments throw before anything is generated.
     */
    public static void main(String[] args) throws IOException
    {
        FileInputStream config_xml = new FileInputStream(args[0]);
        FileInputStream elements_js = new FileInputStream(args[1]);
        PrintWriter out = new PrintWriter(new OutputStreamWriter(  new FileOutputStream(args[2]), "UTF-8"));

        Parser.generate(config_xml,elements_js,out);
        out.close();

    }

    /**
     * Contract for the class named in a node's "template" attribute. Form.render calls header,
     * begin_form, messages, the per-element methods, end_form, and finally js_validate when rules
     * exist. Each element method receives the Element so it can read its getters.
     */
    public interface Template
    {
        void header(PrintWriter out, ApplicationContext context, String header) throws IOException ;
        
        void begin_form(PrintWriter out, ApplicationContext context, String title) throws IOException;

        void js_validate(PrintWriter out, ApplicationContext context, String id, String rules, String messages) throws IOException;

        void end_form(PrintWriter out, ApplicationContext context) throws IOException;

        void messages(PrintWriter out, ApplicationContext context) throws IOException ;

        void text(PrintWriter out, ApplicationContext context, Element obj) throws IOException;

        void file(PrintWriter out, ApplicationContext context, Element obj) throws IOException;

        void select(PrintWriter out, ApplicationContext context, Element obj) throws IOException;

        void textarea(PrintWriter out, ApplicationContext context, Element obj) throws IOException;

        void button(PrintWriter out, ApplicationContext context, Element obj) throws IOException;

        void submit(PrintWriter out, ApplicationContext context, Element obj) throws IOException;

        void password(PrintWriter out, ApplicationContext context, Element obj) throws IOException;

        void radio(PrintWriter out, ApplicationContext context, Element obj) throws IOException;

        void checkbox(PrintWriter out, ApplicationContext context, Element obj) throws IOException;

        void hidden(PrintWriter out, ApplicationContext context, Element obj) throws IOException;

        void control(PrintWriter out, ApplicationContext context, Element obj) throws IOException;
    }


}

/*
 * Writes the markup of a generated form page, one method per form part or element kind, each
 * printing straight to the writer. Text, password, file, radio and checkbox go through
 * label(input(e)). Hidden, button and submit print a bare input, while select and textarea build
 * their own tags around the shared attributes. Some output is page-template source in <% %>
 * blocks, evaluated only when the generated page runs: messages tests validation_error and
 * success_message, and control calls a component's render. The fieldset opened by begin_form must
 * be closed by end_form, so callers need that order around the elements.
 */
package mm.app.ui;

import java.io.IOException;
import java.io.PrintWriter;

import mm.application.ApplicationContext;
import mm.util.Forms;

/**
 * The program's plain form template, named by a form config's template attribute (mm.util.Forms):
 * each part of a form as plain markup of the generated page, its rules for the jQuery validate script.
 */
public class FormTemplate implements Forms.Template {

    public void header(PrintWriter out, ApplicationContext ctx, String header) {
        // A null header writes nothing.
        if (header != null) out.println(header);
    }

    public void begin_form(PrintWriter out, ApplicationContext ctx, String title) {
        out.println("<fieldset><legend>" + title + "</legend>");
    }

    public void messages(PrintWriter out, ApplicationContext ctx) {
        // These lines are template source, so their conditions are evaluated later, when the
        // generated page runs. Each paragraph appears only when its variable is non-null.
        out.println("<%if(validation_error != null){%><p class='error'><%=validation_error%></p><%}%>");
        out.println("<%if(success_message != null){%><p class='success'><%=success_message%></p><%}%>");
    }

    public void end_form(PrintWriter out, ApplicationContext ctx) {
        out.println("</fieldset>");
    }

    public void js_validate(PrintWriter out, ApplicationContext ctx, String id, String rules, String messages) {
        // rules and messages go inside the object literals as given, so each must already be a
        // list of key: value pairs separated by commas.
        out.println("<script>$('#" + id + "').validate({rules: {" + rules + "}, messages: {" + messages + "}});</script>");
    }

    public void text(PrintWriter out, ApplicationContext ctx, Forms.Element e) {
        // For example, a text element titled Name with id n prints <label>Name <input type='text'
        // id='n' ...></label>.
        label(out, e, input(e));
    }

    public void password(PrintWriter out, ApplicationContext ctx, Forms.Element e) {
        label(out, e, input(e));
    }

    public void file(PrintWriter out, ApplicationContext ctx, Forms.Element e) {
        label(out, e, input(e));
    }

    public void radio(PrintWriter out, ApplicationContext ctx, Forms.Element e) {
        label(out, e, input(e));
    }

    public void checkbox(PrintWriter out, ApplicationContext ctx, Forms.Element e) {
        label(out, e, input(e));
    }

    public void hidden(PrintWriter out, ApplicationContext ctx, Forms.Element e) {
        // Hidden fields are not shown, so they get no label.
        out.println(input(e));
    }

    public void button(PrintWriter out, ApplicationContext ctx, Forms.Element e) {
        // A button's title is already its visible value, so no label is added.
        out.println(input(e));
    }

    public void submit(PrintWriter out, ApplicationContext ctx, Forms.Element e) {
        out.println(input(e));
    }

    public void select(PrintWriter out, ApplicationContext ctx, Forms.Element e) throws IOException {
        // print rather than println keeps the options, written by e.options, inside the open
        // select tag.
        out.print("<label>" + e.getTitle() + " <select" + attributes(e) + ">");
        e.options(out, ctx);
        out.println("</select></label>");
    }

    public void textarea(PrintWriter out, ApplicationContext ctx, Forms.Element e) {
        // A textarea carries its value as the tag body, not as a value attribute.
        label(out, e, "<textarea" + attributes(e) + ">" + e.getValue() + "</textarea>");
    }

    /** A "call:control:" element: its page code inside the form's label and control markup. */
    public void control(PrintWriter out, ApplicationContext ctx, Forms.Element e) {
        // The rest of the type after "call:control:" becomes a page-code expression: type
        // "call:control:menu" gives <% menu.render(out,context); %>. A type shorter than the
        // prefix throws StringIndexOutOfBoundsException.
        out.println("<label class='" + e.getLabelCSS() + "'>" + e.getTitle() + "</label><div class='" + e.getControlCSS()
                + "'><%" + e.getType().substring("call:control:".length()) + ".render(out,context); %></div>");
    }

    private static void label(PrintWriter out, Forms.Element e, String control) {
        out.println("<label>" + e.getTitle() + " " + control + "</label>");
    }

    /** Buttons show their title; the other kinds their value. */
    private static String input(Forms.Element e) {
        boolean button = "submit".equals(e.getType()) || "button".equals(e.getType());
        // A submit titled Send gives value='Send'; a text element with value x gives value='x'.
        return "<input type='" + e.getType() + "'" + attributes(e) + " value='" + (button ? e.getTitle() : e.getValue()) + "'>";
    }

    private static String attributes(Forms.Element e) {
        // getClazz must be non-null. Trimming stops padded class lists from leaving stray spaces
        // inside the quotes.
        return " id='" + e.getId() + "' name='" + e.getName() + "' class='" + e.getClazz().trim() + "'";
    }
}

/*
 * Writes the HTML page for the simplified pinyin input method editor, filling in four public
 * string fields that EditorServlet sets before it calls render. The page loads two scripts from an
 * ime directory. It posts back the same file, text, edit, save, download, delete and lowercase
 * fields that the plain editor form uses.
 */
package mm.servlets;

import java.io.IOException;
import java.io.PrintWriter;

import mm.application.ApplicationContext;
import mm.servlet.Renderer;
import mm.util.Html;

public final class IME implements Renderer {

	/**
	 * All four fields default to empty, so a bare instance renders a page with an empty file name
	 * and an empty text area.
	 */
	public String cols = "";
	public String fname = "";
	public String rows = "";
	public String text = "";

	@Override
	public void render(PrintWriter out,ApplicationContext context) throws IOException {
		out.print("\n"
				+ "<html>\n"
				+ "<head>\n"
				+ "<title>Editor</title>\n"
				+ "<SCRIPT language=javascript src=\"ime/pyjt3.js\"></SCRIPT>\n"
				+ "<SCRIPT language=javascript src=\"ime/ime.js\"></SCRIPT>\n"
				+ "</HEAD>\n\n"
				+ "<BODY OnLoad=\"BodyOnLoad();\">\n\n"
				+ "<form method=post>\n"
				+ "<input type=text name=file value=\"");
		// Only the file name is escaped here. Rows, cols and text are written unchanged, so
		// callers must pass text that is already HTML-escaped.
		out.print(Html.filter(fname));
		out.print("\"><input type=submit name=edit value=edit><br>\n\n\n\n"
				+ "<table border=\"0\" width=\"760\" bgcolor=\"#96c7fc\" cellspacing=\"0\" cellpadding=\"1\">\n"
				+ "<tr><td>\n"
				+ "<table BORDER=\"0\" cellpadding=\"0\" cellspacing=\"3\" WIDTH=\"100%\" bgcolor=\"#dbedfe\">\n"
				+ " <tr>\n\n"
				+ "  <TD align=\"center\"><font face=\"simhei,黑体,simsun,宋体,mingliu,arial\" size=\"6\" color=\"blue\">\n"
				+ "  简体拼音输入法</font> （支持七千个简体汉字） <BR> \n" + "  </TD>\n" + " </tr>\n" + "</table>\n"
				+ "<TABLE OnFocus=\"IME.InputArea.focus()\" bgcolor=\"#dbedfe\" WIDTH=\"100%\">\n"
				+ "  <FORM>\n" + "    <TBODY>\n" + "      <TR>\n" + "\n"
				+ "        <TH ROWSPAN=\"2\" valign=\"top\">\n" + "          <!-- 这个是输出文字的文字框 -->\n"
				+ "          <TEXTAREA OnKeyDown=\"return ImeKeyDown(event)\" OnKeyPress=\"return ImeKeyPress(event)\" OnKeyUp=\"return ImeKeyUp(event)\" Rows=\"");
		// rows and cols arrive as strings; EditorServlet converts its integer sizes by string
		// concatenation.
		out.print(rows);
		out.print("\" Cols=\"");
		out.print(cols);
		// This text area, named text with ID InputArea, carries the key handlers and is the field
		// the form submits.
		out.print("\" style=\"FONT-SIZE: 12pt; FONT-FAMILY: simsun,宋体,mssong,mingliu,arial\" name=text ID=\"InputArea\">");
		out.print(text);
		out.print("</TEXTAREA>\n"
				+ "        </TH>\n"
				+ "        <TH>\n"
				+ "          <!-- 这个是输入英文编码 -->\n"
				+ "          <INPUT OnFocus=\"IME.InputArea.focus();\" Name=\"Comp\" ID=\"Comp\" Size=\"21\" style=\"FONT-SIZE: 12pt; FONT-FAMILY: simsun,宋体,mssong,mingliu,arial\">\n"
				+ "        </TH>\n" + "      </TR>\n"
				+ "\n"
				+ "      <TR>\n"
				+ "        <TH valign=\"top\">\n"
				+ "          <!-- 这个是显示中文字串的文字框 -->\n"
				+ "          <TEXTAREA OnFocus=\"IME.InputArea.focus();\" Name=\"Cand\" ID=\"Cand\" Rows=\"11\" Cols=\"10\" style=\"FONT-SIZE: 12pt; FONT-FAMILY: simsun,宋体,mssong,mingliu,arial\"></TEXTAREA>\n"
				+ "        </TH>\n"
				+ "      </TR></FORM>\n"
				+ "  <tr>\n"
				+ "    <td>\n"
				+ "      <INPUT name=\"EnglishMode\" ID=\"EnglishMode\" type=\"checkbox\" OnFocus=\"IME.InputArea.focus()\">英文(Ctrl)\n"
				+ "      <INPUT name=\"FullShape\" ID=\"FullShape\" type=\"checkbox\" OnFocus=\"IME.InputArea.focus()\">全形字符(F12)\n"
				+ "      <INPUT name=\"AutoUp\" ID=\"AutoUp\" type=\"checkbox\" OnFocus=\"IME.InputArea.focus()\">自动上字\n"
				+ "      \u3000翻页 PageUp/PageDown      \n" + "    </td>\n" + "\n"
				+ "        <td align=center>\n" + "\n" + "   </td>\n"
				+ "  </tr>\n" + "</TABLE>\n" + "</td></tr></TBODY></table>\n"
				+ "</TD></TR></TABLE>\n" + "\n" + "\n"
				+ "<input type=submit name=save value=save>\n"
				+ "<input type=submit name=download value=download>\n"
				+ "<input type=submit name=delete value=delete>\n"
				+ "<input type=submit name=lowercase value=lowercase>\n"
				+ "</form>\n" + "</body>\n" + "</html>\n");

	}

	/**
	 * Renders into a string with a null context, which render never reads. Any failure is reported
	 * in the returned string rather than thrown.
	 */
	@Override
	public String toString() {
		try {
			return Renderer.Util.toString(this, null);
		} catch (Exception e) {
			return "ERROR : " + e.getMessage();
		}
	}

	/**
	 * Prints the page produced when all fields are empty.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(new IME().toString());
	}

}

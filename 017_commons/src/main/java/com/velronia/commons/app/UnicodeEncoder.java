/*
 * A Swing dialog that turns typed text into Java-escaped form and back. Each key release in the
 * top text area rewrites the "Text" tab with the escaped lines and the "Java Code" tab with a
 * StringBuffer snippet that builds those lines. Each key release in the "Text" tab runs the
 * reverse, replacing the top area with the result of TGlob.unGarber.
 */
package com.velronia.commons.app;

import com.velronia.commons.util.TGlob;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.apache.commons.lang.StringEscapeUtils;

public class UnicodeEncoder extends JDialog {
	private JPanel panel1 = new JPanel();
	private BorderLayout borderLayout1 = new BorderLayout();
	private JPanel jPanel1 = new JPanel();
	private JPanel jPanel2 = new JPanel();
	private JButton jButton1 = new JButton();
	private GridLayout gridLayout1 = new GridLayout();
	private JScrollPane jScrollPane1 = new JScrollPane();
	private JScrollPane jScrollPane2 = new JScrollPane();
	private JTextArea txtOriginal = new JTextArea();
	private JTextArea txtGarber = new JTextArea();
	private JTabbedPane jTabbedPane1 = new JTabbedPane();
	private JScrollPane jScrollPane3 = new JScrollPane();
	/**
	 * Holds the generated Java snippet; it is only written, never read back.
	 */
	JTextArea txtCode = new JTextArea();

	public UnicodeEncoder(Frame frame, String title, boolean modal) {
		super(frame, title, modal);
		try {
			// Components are laid out before pack(), so the 350x200 preferred size of panel1 sets
			// the dialog size.
			jbInit();
			pack();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public UnicodeEncoder() {
		this(null, "", false);
	}

	/**
	 * Builds one append chain from the lines of code, so two lines x and y give
	 * buffer.append("x").append("\n\r") followed by buffer.append("y").append("\n\r") on separate
	 * lines, then a closing semicolon.
	 */
	private String createCode(String code) {
		StringBuffer results = new StringBuffer(code.length() * 3);

		LineNumberReader reader = new LineNumberReader(new StringReader(code));
		results.append("StringBuffer buffer = new StringBuffer(1024);").append(TGlob.LINE_SEP);
		String oneLine;
		results.append("buffer");
		try {
			while ((oneLine = reader.readLine()) != null) {
				// Lines go inside the quotes unchanged, so the caller must pass already escaped
				// text for the snippet to compile.
				results.append(".append(\"").append(oneLine).append("\").append(\"\\n\\r\")").append(TGlob.LINE_SEP);
			}
		}
		catch (IOException e) {}
		results.append(";");
		return results.toString();
	}

	private void jbInit() throws Exception {
		panel1.setLayout(borderLayout1);
		jButton1.setText("Exit");
		jButton1.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(ActionEvent e) {
				jButton1_actionPerformed(e);
			}
		});
		jPanel1.setLayout(gridLayout1);
		gridLayout1.setColumns(1);
		// Two rows: the original text on top, the tabs below.
		gridLayout1.setRows(2);
		txtGarber.setText("");
		txtGarber.addKeyListener(new java.awt.event.KeyAdapter() {

			public void keyReleased(KeyEvent e) {
				txtGarber_keyReleased(e);
			}
		});
		txtOriginal.setText("");
		txtOriginal.addKeyListener(new java.awt.event.KeyAdapter() {

			public void keyReleased(KeyEvent e) {
				txtOriginal_keyReleased(e);
			}
		});
		panel1.setPreferredSize(new Dimension(350, 200));
		getContentPane().add(panel1);
		panel1.add(jPanel1, BorderLayout.CENTER);
		jPanel1.add(jScrollPane1, null);
		jPanel1.add(jTabbedPane1, null);
		jTabbedPane1.add(jScrollPane3, "Java Code");
		jScrollPane3.getViewport().add(txtCode, null);
		jTabbedPane1.add(jScrollPane2, "Text");
		jScrollPane1.getViewport().add(txtOriginal, null);
		jScrollPane2.getViewport().add(txtGarber, null);
		panel1.add(jPanel2, BorderLayout.SOUTH);
		jPanel2.add(jButton1, null);
	}

	public static void main(String[] args) {
		UnicodeEncoder dlg = new UnicodeEncoder(null, "Unicode Encoding Dialog", true);
		TGlob.centerForm(dlg, null);
		// The dialog is modal, so this call blocks until Exit hides it; dispose and exit run after
		// that.
		dlg.setVisible(true);
		dlg.dispose();
		System.exit(0);
	}

	void txtOriginal_keyReleased(KeyEvent e) {
		txtGarber.setText(translate(txtOriginal.getText(), true, false));

		// Backslashes stay doubled here because the text ends up inside Java string literals.
		txtCode.setText(createCode(translate(txtOriginal.getText(), true, true)));
	}

	public String translate(String text, boolean addNewLine, boolean escapeBackslash) {

		if ( text.indexOf("\\u") >= 0 )
			return text;

		StringBuffer answer = new StringBuffer();
		LineNumberReader reader = new LineNumberReader(new StringReader(text));
		String oneLine;
		while (true) {
			try {
				oneLine = reader.readLine();
				if ( oneLine == null )
					break;
			}
			catch (IOException e) {
				break;
			}

			oneLine = StringEscapeUtils.escapeJava(oneLine);
			if ( !escapeBackslash )
				oneLine = oneLine.replace("\\\\", "\\");

			answer.append(oneLine);
			if ( addNewLine )
				answer.append("\r\n");
		}
		return answer.toString();
	}

	void jButton1_actionPerformed(ActionEvent e) {
		this.setVisible(false);
	}

	void txtGarber_keyReleased(KeyEvent e) {
		// Reverse direction: the escaped "Text" tab feeds the original area.
		txtOriginal.setText(TGlob.unGarber(txtGarber.getText()));
	}
}

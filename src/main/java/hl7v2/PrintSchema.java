/*
 * Builds a dialog with the definition text in an editable area and Export and Cancel buttons below
 * it. Cancel only disposes the dialog, while Export does nothing until a listener is attached from
 * outside. getText returns whatever the area holds at the time of the call, edits included.
 */
package hl7v2;

import common.Tools;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Dialog that shows the abstract message definition text of an HL7 message (segment IDs, [ ]
 * optional, { } repeating, < | > choice, '#' comments) and lets it be edited. The owner adds its
 * own listener to exportSchema, which re-parses the text with MsgDefParser once checkFile has
 * accepted it.
 */
public class PrintSchema extends JDialog {

    private JTextArea textArea;
    public JButton exportSchema;

    public PrintSchema(String text, Frame frame) {
        // The last argument false makes the dialog non-modal, so the owner window stays usable
        // while it is open; the regex removes a trailing "..." from the resource text so the title
        // shows without it.
        super(frame, Tools.getResString("menu.file.abstrcat.msg.def").replaceAll("\\.\\.\\.$", ""), false);

        textArea = new JTextArea(text);
        // A fixed-width font keeps the brackets and indentation of the definition lined up in
        // columns.
        textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        JScrollPane scrollPane = new JScrollPane(textArea);

        exportSchema = new JButton(Tools.getResString("button.export"));
        JButton close = new JButton(Tools.getResString("button.cancel"));
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPane.add(exportSchema);
        buttonPane.add(close);

        getContentPane().add(scrollPane, BorderLayout.CENTER);
        getContentPane().add(buttonPane, BorderLayout.SOUTH);
        setSize(500, 450);
        // Centers the dialog over frame; with a null frame it is centered on the screen.
        setLocationRelativeTo(frame);
    }

    public String getText() {
        return textArea.getText();
    }

    /**
     * Checks the definition with MsgDefParser.validateMsg. A definition that does not parse is
     * reported with the line and position of the first error, and false is returned.
     */
    public boolean checkFile() {
        try {
            MsgDefParser.validateMsg(getText());
        } catch (MsgParserException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(),
                    Tools.getResString("msg.error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
}

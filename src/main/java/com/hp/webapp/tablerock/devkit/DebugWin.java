package com.hp.webapp.tablerock.devkit;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Simple AWT window that collects debug output and allows it to be cleared
 * or saved to a file.
 */
public class DebugWin extends Frame implements IDebug {
    /**
     * These IDs are passed to HandleButtons to select the action in actionPerformed().
     */
    static final public int
            BTN_CLEAR = 1,
            BTN_SAVE = 2;

    /**
     * This gives the inner HandleButtons listener a plain field for the enclosing window.
     */
    DebugWin m_debugWin = this;
    Panel panel1 = new Panel();
    Panel panel2 = new Panel();
    BorderLayout borderLayout1 = new BorderLayout();
    Button btnClear = new Button();
    Button btnSaveToFile = new Button();
    private boolean done = false;
    TextArea ta = new TextArea();

    public DebugWin() {
        try {
            jbInit();
        }
        catch (Exception e) {
            // A failure while building the window is only printed, and the object is still
            // returned.
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        // A new frame has no size, so the window gets the bounds that DebugOutput gives it.
        new DebugWin().setBounds(0, 0, 400, 300);
    }

    private void jbInit() throws Exception {
        panel1.setLayout(borderLayout1);
        btnClear.setLabel("Clear");
        btnSaveToFile.setLabel("Save to File");

        ta.setBackground(Color.lightGray);
        panel2.setBackground(Color.lightGray);

        add(panel1, BorderLayout.CENTER);
        panel1.add(ta, BorderLayout.CENTER);
        add(panel2, BorderLayout.SOUTH);
        panel2.add(btnSaveToFile, null);
        panel2.add(btnClear, null);

        btnClear.addActionListener(new DebugWin.HandleButtons(DebugWin.BTN_CLEAR));
        btnSaveToFile.addActionListener(new DebugWin.HandleButtons(DebugWin.BTN_SAVE));

        addWindowListener(new WindowHandler(this));
        // show() here makes constructing a DebugWin display it at once, and main() relies on that.
        show();
    }

    public void println(String str) {
        ta.append(new StringBuffer(str.length() + 2).append(str).append("\n").toString());
    }

    public void clear() {
        ta.setText("");
    }

    public String getText() {
        return ta.getText();
    }

    static class WindowHandler extends WindowAdapter {
        private final DebugWin owner;

        WindowHandler(DebugWin owner) {
            this.owner = owner;
        } // end of WindowHandler constructor

        public void windowClosing(WindowEvent we) {
            // Closing this window ends the whole JVM. The done flag makes sure System.exit runs
            // only once, even if closing is signalled again.
            if (!owner.done) {
                owner.done = true;
                java.lang.System.exit(0);
            }
        }
    }

    class HandleButtons implements ActionListener {
        private int m_iButtonID;

        /**
         * Constructor for HandleButtons class.  Store the ID parameter for
         * use by this listener in determining what to do with an action
         * event.
         *
         * @param iID - Integer identifier for this button.
         */
        public HandleButtons(int iID) {
            m_iButtonID = iID;
        }

        /**
         * When an AWT Button is clicked, this method is called.
         * @param e the event that represents the button click
         */
        public void actionPerformed(ActionEvent e) {

            switch (m_iButtonID) {

            case DebugWin.BTN_CLEAR:
                m_debugWin.clear();
                break;

            case DebugWin.BTN_SAVE: {

                FileDialog dFileName = new FileDialog(m_debugWin,
                                                      "Save Debug Output", FileDialog.SAVE);

                // The dialog opens in the current working directory.
                dFileName.setDirectory(".");

                // A FileDialog is modal, so show() returns only after the user picks a file or
                // cancels.
                dFileName.show();

                // This string is built before the cancel check, but it is used only when getFile()
                // returned a name.
                String fileName = dFileName.getDirectory() + dFileName.getFile();

                // no file is chosen when the dialog is cancelled
                if (dFileName.getFile() != null) {

                    try {
                        PrintWriter pwDebugFile = new PrintWriter(new DataOutputStream(new
                                FileOutputStream(fileName)));

                        pwDebugFile.println(m_debugWin.getText());
                        pwDebugFile.close();
                    }
                    catch (FileNotFoundException eFile) {
                        // PrintWriter does not throw on write errors, so only a failure to open
                        // the file is reported, both in this window and in the log file.
                        m_debugWin.println(eFile.getMessage());
                                LogFile.msg(eFile.getMessage());
                    }
                }
            }
            break;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.hp.webapp.tablerock.devkit.IDebug#getWindow()
     */
    public DebugWin getWindow() {
        return this;
    }
}

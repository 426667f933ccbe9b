/*
 * A dialog with a password field and OK and Cancel buttons, where Enter presses OK. Each button
 * stores its JOptionPane code and disposes the dialog. After the dialog closes, callers read
 * getUserAction and getPassword.
 */
package com.norsavia.influxdb;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Asks for the InfluxDB admin password; Enter presses OK.
 */
public class PasswordDialog extends JDialog {
	private final JPasswordField passwordField = new JPasswordField(20);

	/**
	 * Starts as CANCEL_OPTION, so closing the window with its frame's close box, which disposes
	 * without calling close, reads as a cancel.
	 */
	private int userAction = JOptionPane.CANCEL_OPTION;

	public PasswordDialog(final Frame parent, final boolean modal) {
		super(parent, "Griffin InfluxDB Setup", modal);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> close(JOptionPane.OK_OPTION));
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> close(JOptionPane.CANCEL_OPTION));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);

		add(new JLabel("InfluxDB admin password:"), BorderLayout.NORTH);
		add(passwordField, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
		pack();
	}

	private void close(final int action) {
		// Stored before dispose, so the code is already set when a caller blocked in setVisible on
		// a modal dialog gets control back.
		userAction = action;
		dispose();
	}

	public int getUserAction() {
		return userAction;
	}

	public String getPassword() {
		// Builds a new String from the field's current characters on each call.
		return new String(passwordField.getPassword());
	}
}

/*
 * A small window for adding a text or tag search. On Add, the typed text becomes both the location
 * name and its search terms. The type is chosen by the combo box, the location goes to
 * MainWindow.addLocation, and the window closes; an empty field does nothing.
 */
package com.bridario.ultradesktop;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TextSearchWindow extends JFrame {
	private static final long serialVersionUID = 3958207412868103941L;
	private JTextField txtSearch;
	private JComboBox<String> cmbMode;

	public TextSearchWindow() {
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		new FrameSaver("textsearchwindow", this, true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(TextSearchWindow.class.getResource("/com/bridario/resources/Text-icon.png")));
		setTitle("Text search");
		getContentPane().setLayout(new BorderLayout(0, 0));

		txtSearch = new JTextField();
		getContentPane().add(txtSearch, BorderLayout.NORTH);

		JPanel panel = new JPanel();
		getContentPane().add(panel, BorderLayout.SOUTH);

		cmbMode = new JComboBox<String>();
		// The option order matters, because index 0 is read as a text search below.
		cmbMode.setModel(new DefaultComboBoxModel<String>(new String[] { "Text", "Tags" }));
		panel.add(cmbMode);

		JButton btnAdd = new JButton("Add this location");
		btnAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!txtSearch.getText().equals("")) {
					Location location = new Location(txtSearch.getText());
					// Text searches are type 2, tag searches type 1
					location.setType((byte) (cmbMode.getSelectedIndex() == 0 ? 2 : 1));
					location.setTags(txtSearch.getText());
					MainWindow.addLocation(location);
					dispose();
				}
			}
		});
		panel.add(btnAdd);
		// Pressing Enter in the search field triggers Add.
		getRootPane().setDefaultButton(btnAdd);

		setVisible(true);
	}
}

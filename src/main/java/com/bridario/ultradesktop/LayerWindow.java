/*
 * Opens a window with a layered pane that holds two coloured panels, keeps the second panel on a
 * higher layer and moves both whenever the pane is resized.
 */
package com.bridario.ultradesktop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

public class LayerWindow extends JFrame {
	private static final long serialVersionUID = 2235590135507192827L;
	private JPanel panel1;
	private JPanel panel2;

	public LayerWindow() {
		getContentPane().setBackground(Color.LIGHT_GRAY);
		
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		JLayeredPane layeredPane = new JLayeredPane();
		// On each resize, panel1 takes the pane's bounds and panel2 starts 150 px above the pane's
		// bottom edge across its full width; the new height is printed.
		layeredPane.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				panel1.setBounds(e.getComponent().getBounds());
				panel2.setBounds(0, e.getComponent().getHeight()-150, e.getComponent().getWidth(), e.getComponent().getHeight());
				System.out.println(e.getComponent().getHeight());
			}
		});
		layeredPane.setBackground(new Color(255, 255, 0));
		getContentPane().add(layeredPane, BorderLayout.CENTER);
		// With a null layout, the panels have only the bounds set here and in the resize listener.
		layeredPane.setLayout(null);

		panel1 = new JPanel();
		panel1.setBackground(Color.CYAN);
		panel1.setBounds(10, 11, 77, 66);
		layeredPane.add(panel1);

		panel2 = new JPanel();
		// Layer 1 draws panel2 above panel1, which stays on the default layer.
		layeredPane.setLayer(panel2, 1);
		panel2.setBackground(Color.BLUE);
		panel2.setBounds(42, 39, 69, 60);
		layeredPane.add(panel2);

		JPanel panel_2 = new JPanel();
		getContentPane().add(panel_2, BorderLayout.SOUTH);

		setVisible(true);
	}
}

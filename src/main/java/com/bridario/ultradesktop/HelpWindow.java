/*
 * Shows read-only usage instructions in a frame whose bounds and state are saved and restored
 * under the key prefix "textsearchwindow".
 */
package com.bridario.ultradesktop;

import java.awt.BorderLayout;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextPane;

public class HelpWindow extends JFrame{
    private static final long serialVersionUID = 856212175609850173L;
    private JPanel contentPane;
    
	public HelpWindow(){
    	// Restoring happens before the frame is shown, so it first appears at the saved place; the
    	// saver stays reachable through the listener it attaches to this frame.
    	new FrameSaver("textsearchwindow", this, true);
    	setIconImage(Toolkit.getDefaultToolkit().getImage(HelpWindow.class.getResource("/com/bridario/resources/Help-icon.png")));
        setTitle("Help");
    	
    	JTextPane txtpnClickmap = new JTextPane();
		txtpnClickmap.setText("\u2022 To change wallpaper just click \"Change wallpaper\" )\r\n\r\n"
				+ "\u2022 To add new location:\r\n"
				+ "1. Click \"Map\"\r\n"
				+ "2. Drag/Zoom to desired region\r\n"
				+ "3. Click \"Add this location\"\r\n"
				+ "4. Choose image, right click and click \"Set as Wallpaper\"\r\n"
				+ "- or -\r\n"
				+ "1. Click \"Text\"\r\n"
				+ "2. Input text & select search mode\r\n"
				+ "4. Click \"Add this location\"\r\n"
				+ "4. Choose image, right click and click \"Set as Wallpaper\"\r\n");
		txtpnClickmap.setEditable(false);
		getContentPane().add(txtpnClickmap, BorderLayout.CENTER);
		
		// The window shows itself at the end of construction, so callers only need to create it.
		this.setVisible(true);
    }

}

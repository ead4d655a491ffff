/*
 * Opens a window that shows one cached image inside a scroll pane, first scaled to fit the frame,
 * then zoomed with the minus and equals keys. The zoom factor drives both reZoom, which sizes the
 * canvas so the scroll bars match, and MyCanvas, which draws the image at that same scaled size.
 */
package com.bridario.ultradesktop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class ScaledWindow extends JFrame {

	private static final long serialVersionUID = 1857923209229709270L;
	private JPanel contentPane;
	private MyCanvas canvas;
	private JScrollPane scrollPane;
	BufferedImage img;
	File file;
	private float zoom=1;
	private int dragstartx;
	private int imagex;
	private int imagedx;
	private int dragstarty;
	private int imagey;
	private int imagedy;
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					ScaledWindow frame = new ScaledWindow();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public ScaledWindow() {
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				switch (e.getKeyCode()){
					// Each press scales zoom by 1.1; other keys leave it unchanged but still
					// refresh the canvas.
					case KeyEvent.VK_MINUS:zoom/=1.1;break;
					case KeyEvent.VK_EQUALS:zoom*=1.1;break;
				}
				reZoom();
				System.out.println(zoom);
				
			}
		});
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 651, 481);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);
		
		JPanel panel = new JPanel();
		panel.setBackground(Color.LIGHT_GRAY);
		contentPane.add(panel, BorderLayout.WEST);
	
		scrollPane = new JScrollPane();
		scrollPane.setBackground(Color.GRAY);
		contentPane.add(scrollPane, BorderLayout.CENTER);
		
		canvas = new MyCanvas();
		scrollPane.setViewportView(canvas);
		System.out.println(getContentPane().getBounds());
		try {
			file= new File(System.getProperty("user.home") + "/" + "ultradesktop" + "/cache/photos/14861148593_584fe8a5ab_o.jpg");
			img=ImageIO.read(file);
			// Takes the smaller ratio so the whole image fits: a 651 by 481 frame and a 4000 by
			// 3000 image give min(0.1628, 0.1603) = 0.1603.
			zoom=Math.min(((float)getWidth())/img.getWidth(),((float)getHeight())/img.getHeight());
			reZoom();
		} catch (IOException e) {
			e.printStackTrace();
		}
		imagedy=0;
		imagey=0;
		dragstarty=0;
		imagedx=0;
		imagex=0;
		dragstartx=0;
		// Keeps Tab and similar keys from moving focus, so they reach the key listener.
		setFocusTraversalKeysEnabled(false);	
	}
	
	/**
	 * Does nothing until an image is loaded; revalidate lets the scroll pane adopt the new size,
	 * and repaint redraws at the new zoom.
	 */
	private void reZoom(){
		if (img==null) return;
		canvas.setPreferredSize(new Dimension(Math.round(img.getWidth()*zoom),Math.round(img.getHeight()*zoom)));
		canvas.revalidate();
		canvas.repaint();
	}

	
	
	private class MyCanvas extends JPanel{
		
		private static final long serialVersionUID = -8176636296110036548L;

		@Override
		public void paint(Graphics g) {
			Graphics2D g2d=(Graphics2D)g;
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			
			g2d.setBackground(Color.WHITE);
			// Clearing the whole canvas first keeps the area around a small image white instead of
			// showing earlier paints.
			g2d.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
			if (img!=null) {
				g2d.drawImage(img, 0,0, Math.round(img.getWidth()*zoom),Math.round(img.getHeight()*zoom), this);
			}
		}
	}
}

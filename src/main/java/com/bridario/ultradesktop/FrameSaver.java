/*
 * Remembers a window's position and size across runs by storing them as integers in the user
 * Preferences node "ultradesktop". Each constructor wraps either a JFrame or a JDialog, so only
 * one of frame and dialog is set, and later branches test frame for null to choose between them.
 * Move and resize events call savePosition, which restarts a one-second Timer so that only the
 * last event in a burst writes. loadPosition reads the same keys back and can run from the
 * constructor.
 */
package com.bridario.ultradesktop;

import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class FrameSaver {
    /**
     * Set only by the JFrame constructor; while it is null, the dialog paths run.
     */
    JFrame frame;
    JDialog dialog;
    /**
     * Holds the pending delayed save and is replaced on each move or resize.
     */
    Timer timer; 
    /**
     * Prefix of every preference key, so "main" gives "mainx", "mainy", "mainwidth", "mainheight"
     * and, for frames, "mainstate".
     */
    String name;

    public FrameSaver(String name, JFrame frame, boolean load) {
        this.frame = frame;
        this.name = name;
        frame.addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent e) {
                savePosition();
            }

            public void componentResized(ComponentEvent e) {
                savePosition();
            }
        });

        // Loading is optional; when load is false, nothing is read and the window keeps the bounds
        // it already has.
        if (load) {
            loadPosition();
        }
    }

    public FrameSaver(String name, JDialog dialog, boolean load) {
        this.dialog = dialog;
        this.name = name;
        dialog.addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent e) {
                savePosition();
            }

            public void componentResized(ComponentEvent e) {
                savePosition();
            }
        });

        if (load) {
            loadPosition();
        }
    }

    private void savePosition() {

        // Exceptions from creating or scheduling the timer are ignored here, so they never reach
        // the component listener.
        try {
            // Cancelling the earlier timer drops its unsent save, so three moves 200 ms apart lead
            // to one write about a second after the third.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();

            // Write the bounds one second after the last move or resize
            timer.schedule(new TimerTask() { 
                @Override
                public void run() {
                    if (frame != null) {
                        // A maximized frame's bounds are not stored, which keeps the last normal
                        // size as the one to restore; the state itself is stored in every case.
                        if (frame.getExtendedState() != Frame.MAXIMIZED_BOTH) {
                            Preferences.userRoot().node("ultradesktop").putInt(name + "x", frame.getBounds().x);
                            Preferences.userRoot().node("ultradesktop").putInt(name + "y", frame.getBounds().y);
                            Preferences.userRoot().node("ultradesktop").putInt(name + "width", frame.getBounds().width);
                            Preferences.userRoot().node("ultradesktop").putInt(name + "height", frame.getBounds().height);
                        }
                        Preferences.userRoot().node("ultradesktop").putInt(name + "state", frame.getExtendedState());
                    } else {
                        // Dialogs have no extended state, so only their bounds are kept.
                        Preferences.userRoot().node("ultradesktop").putInt(name + "x", dialog.getBounds().x);
                        Preferences.userRoot().node("ultradesktop").putInt(name + "y", dialog.getBounds().y);
                        Preferences.userRoot().node("ultradesktop").putInt(name + "width", dialog.getBounds().width);
                        Preferences.userRoot().node("ultradesktop").putInt(name + "height", dialog.getBounds().height);
                    }
                }
            }, 1000);
        } catch (Exception ex) {

        }
    }

    /**
     * Each key falls back to a default when it is absent, so a first run gives a 400 by 300 window
     * at (100,100).
     */
    public void loadPosition() {
        if (frame != null) {
            // Tests the frame's current state, not the stored one; the stored state, or the
            // current state if none is stored, is then applied after the bounds.
            if (frame.getExtendedState() != Frame.MAXIMIZED_BOTH) {
                frame.setBounds(Preferences.userRoot().node("ultradesktop").getInt(name + "x", 100),
                        Preferences.userRoot().node("ultradesktop").getInt(name + "y", 100),
                        Preferences.userRoot().node("ultradesktop").getInt(name + "width", 400),
                        Preferences.userRoot().node("ultradesktop").getInt(name + "height", 300));
            }
            frame.setExtendedState(Preferences.userRoot().node("ultradesktop").getInt(name + "state", frame.getExtendedState()));
        } else {
            dialog.setBounds(Preferences.userRoot().node("ultradesktop").getInt(name + "x", 100),
                    Preferences.userRoot().node("ultradesktop").getInt(name + "y", 100),
                    Preferences.userRoot().node("ultradesktop").getInt(name + "width", 400),
                    Preferences.userRoot().node("ultradesktop").getInt(name + "height", 300));
        }
    }
}

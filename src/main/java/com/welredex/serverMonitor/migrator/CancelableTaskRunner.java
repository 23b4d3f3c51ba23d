package com.welredex.serverMonitor.migrator;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Window;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * Progress window of a CancelableTask: a dialog with a status text, a progress bar from 0 to 100
 * and, when offered, a Cancel button. The task runs on a worker thread; the window shows only if
 * the task still runs after the given delay.
 */
public class CancelableTaskRunner
{
    private JDialog _dialog;
    private JLabel _statusLabel;
    private JProgressBar _progressBar;

    /**
     * Starts task on a worker thread and returns. delay is the number of milliseconds before the
     * window shows; isCancelable offers the Cancel button. An exception from the task goes to its
     * handleError with the window as parent.
     */
    public static CancelableTaskRunner runTask(
        Window parent,
        String title,
        List<Image> images,
        int delay,
        boolean isCancelable,
        CancelableTask task
    ) {
        CancelableTaskRunner runner= new CancelableTaskRunner( parent, title, images, isCancelable, task );
        Timer timer= new Timer( delay, event -> runner._dialog.setVisible( true ) );

        task.runner= runner;
        timer.setRepeats( false );
        timer.start();

        new Thread( () -> {
            try {
                task.run();
            }
            catch( Exception exception ) {
                task.handleError( runner._dialog, exception );
            }

            EventQueue.invokeLater( () -> {
                timer.stop();
                runner._dialog.dispose();
            } );
        }, title ).start();

        return runner;
    }

    private CancelableTaskRunner( Window parent, String title, List<Image> images, boolean isCancelable, CancelableTask task )
    {
        _dialog= new JDialog( parent, title );
        _statusLabel= new JLabel( " " );
        _progressBar= new JProgressBar( 0, 100 );

        JPanel panel= new JPanel( new BorderLayout( 8, 8 ) );

        panel.setBorder( BorderFactory.createEmptyBorder( 12, 12, 12, 12 ) );
        panel.add( _statusLabel, BorderLayout.NORTH );
        panel.add( _progressBar, BorderLayout.CENTER );

        if( isCancelable ) {
            JButton cancelButton= new JButton( "Cancel" );

            // The task's cancel may block on the database, so it runs off the event thread.
            cancelButton.addActionListener( event -> {
                cancelButton.setEnabled( false );
                task.wasCancelled.set( true );
                new Thread( task::cancel ).start();
            } );

            JPanel buttonPanel= new JPanel();

            buttonPanel.add( cancelButton );
            panel.add( buttonPanel, BorderLayout.SOUTH );
        }

        _dialog.setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
        _dialog.setIconImages( images );
        _dialog.setContentPane( panel );
        _dialog.setSize( 420, 150 );
        _dialog.setLocationRelativeTo( parent );
    }

    /**
     * The progress window, the parent of the task's error dialog.
     */
    public Window getParent()
    {
        return _dialog;
    }

    /**
     * May be called from any thread.
     */
    public void updateStatusText( String text )
    {
        EventQueue.invokeLater( () -> _statusLabel.setText( text ) );
    }

    /**
     * May be called from any thread; percent runs from 0 to 100.
     */
    public void updatePercentComplete( int percent )
    {
        EventQueue.invokeLater( () -> _progressBar.setValue( percent ) );
    }
}

/*
 * Stand-in for the user interface helper of the vendor's utility library, which can't be had
 * here. It holds only the member that MonitorMigrator calls.
 */
package com.sybase.util;

import javax.swing.UIManager;

public class UIUtils
{
    /**
     * Installs the platform's look and feel; the default one stays when it can't be installed.
     */
    public static void installLookAndFeel()
    {
        try {
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        }
        catch( Exception exception ) {}
    }
}

/*
 * Stand-in for the image helper of the vendor's utility library, which can't be had here. It
 * holds only the member that MonitorMigrator calls.
 */
package com.sybase.util;

import java.awt.Image;

import javax.swing.ImageIcon;

public class ImageUtils
{
    /**
     * Loads the image resource name that lies beside the class c.
     */
    public static Image loadImage( Class<?> c, String name )
    {
        return new ImageIcon( c.getResource( name ) ).getImage();
    }
}

/*
 * Stand-in for the file helper of the vendor's utility library, which can't be had here. It
 * holds only the member that MonitorMigrator calls.
 */
package com.sybase.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

public class FileUtil
{
    /**
     * Creates a new empty file that only its owner may read and write, in directory, or in the
     * system's temp folder when directory is null.
     */
    public static File createSecureTempFile( String prefix, String suffix, File directory ) throws IOException
    {
        Path path= Files.createTempFile(
            directory != null ? directory.toPath() : Path.of( System.getProperty( "java.io.tmpdir" ) ),
            prefix,
            suffix,
            PosixFilePermissions.asFileAttribute( PosixFilePermissions.fromString( "rw-------" ) )
        );

        return path.toFile();
    }
}

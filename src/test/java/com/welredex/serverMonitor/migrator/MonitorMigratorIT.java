package com.welredex.serverMonitor.migrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged program in its own java process, as a user does, one job at a time.
 */
class MonitorMigratorIT
{
    private static final String USAGE= "Usage: MonitorMigrator [-c] [-i | -n] [-s] [-t DIR] [-v] SOURCE DEST";

    @TempDir
    Path _directory;

    /**
     * What a run of the program left: its exit status and its two output streams.
     */
    private record Run( int status, String out, String err ) {}

    private Run _run( String... args ) throws Exception
    {
        List<String> command= new ArrayList<String>( List.of(
            Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(),
            "-jar", System.getProperty( "migrator.jar" ) ) );

        command.addAll( Arrays.asList( args ) );

        File out= _directory.resolve( "out.txt" ).toFile();
        File err= _directory.resolve( "err.txt" ).toFile();
        Process process= new ProcessBuilder( command )
            .directory( _directory.toFile() )
            .redirectOutput( out )
            .redirectError( err )
            .start();

        assertTrue( process.waitFor( 120, TimeUnit.SECONDS ), "the program did not end" );
        return new Run( process.exitValue(), Files.readString( out.toPath() ), Files.readString( err.toPath() ) );
    }

    private void _assertUsageError( String message, String... args ) throws Exception
    {
        Run run= _run( args );

        assertEquals( 2, run.status(), run.err() );
        assertTrue( run.err().startsWith( message + System.lineSeparator() + USAGE ), run.err() );
    }

    /** J8 */
    @Test
    void usageErrorsPrintTheMessageAndTheUsageAndExitWith2() throws Exception
    {
        _assertUsageError( "Usage error." );
        _assertUsageError( "Unknown option: -cv", "-cv", "a.db", "b.db" );
        _assertUsageError( "Option -t needs an argument.", "a.db", "b.db", "-t" );
        _assertUsageError( "Extraneous argument: c.db", "a.db", "b.db", "c.db" );
    }
}

/*
 * Tests the packaged migrator end to end by starting its jar in a child java process, with the jar
 * and the sample scripts named by the migrator.jar and migrator.samples system properties. Each
 * test builds H2 databases in a fresh temporary folder with _createDatabase, runs the program with
 * _run or _migrate, then checks the exit status, the captured stdout and stderr, and the
 * destination's rows through _query. _javaOptions is state kept between the runs of one test, so a
 * locale set for one run also applies to the runs after it.
 */
package com.welredex.serverMonitor.migrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged program in its own java process, as a user does, on databases made fresh
 * from the samples in stubs/samples for the database server stand-in.
 */
class MonitorMigratorIT
{
    /**
     * Must equal the first line of CONS_USAGE_BODY, because _assertUsageError expects it directly
     * after the message line.
     */
    private static final String USAGE= "Usage: MonitorMigrator [-c] [-i | -n] [-s] [-t DIR] [-v] SOURCE DEST";

    /**
     * The child process runs with this folder as its working directory, so the bare names that
     * _createDatabase returns, such as src.db, resolve to the files made here.
     */
    @TempDir
    Path _directory;

    /**
     * What a run of the program left: its exit status and its two output streams.
     */
    private record Run( int status, String out, String err ) {}

    /**
     * Options for the java command of the runs that follow, such as a default locale.
     */
    private List<String> _javaOptions= List.of();

    /**
     * Uses the java binary under java.home so the child runs on the same runtime as the tests; the
     * command is java, then _javaOptions, then -jar and the jar, then args.
     */
    private Run _run( String... args ) throws Exception
    {
        List<String> command= new ArrayList<String>( List.of( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString() ) );

        command.addAll( _javaOptions );
        command.addAll( List.of( "-jar", System.getProperty( "migrator.jar" ) ) );
        command.addAll( Arrays.asList( args ) );

        // Output goes to files rather than pipes, so the child cannot block on a full pipe that
        // nobody reads while waitFor waits; each run overwrites the previous run's files.
        File out= _directory.resolve( "out.txt" ).toFile();
        File err= _directory.resolve( "err.txt" ).toFile();
        Process process= new ProcessBuilder( command )
            .directory( _directory.toFile() )
            .redirectOutput( out )
            .redirectError( err )
            .start();

        // A run still going after 120 seconds fails the test here, before exitValue, which would
        // throw on a live process.
        assertTrue( process.waitFor( 120, TimeUnit.SECONDS ), "the program did not end" );
        return new Run( process.exitValue(), Files.readString( out.toPath() ), Files.readString( err.toPath() ) );
    }

    /**
     * Makes the database name.db in the test's folder from a sample script, then runs updates.
     */
    private String _createDatabase( String name, String script, String... updates ) throws Exception
    {
        // The URL has no IFEXISTS, so H2 creates the file on this first connection; the script
        // path is put into the RUNSCRIPT statement as a quoted string.
        try( Connection connection= _connect( name ); Statement statement= connection.createStatement() ) {
            statement.execute( "RUNSCRIPT FROM '" + Path.of( System.getProperty( "migrator.samples" ), script ) + "'" );

            for( String update : updates )
                statement.executeUpdate( update );
        }

        // The relative name given to the program; H2 itself keeps the data in name.db.mv.db, the
        // same file that _connect opens.
        return name + ".db";
    }

    private Connection _connect( String name ) throws Exception
    {
        // DATABASE_TO_UPPER=FALSE keeps names as written, so the test sees mixed-case names such
        // as ML_blackboard_val the same way the program does.
        return DriverManager.getConnection(
            "jdbc:h2:" + _directory.resolve( name + ".db" ) + ";DATABASE_TO_UPPER=FALSE", "mdba", "<password>" );
    }

    /**
     * The rows of query, each as its values joined by '|'.
     */
    private List<String> _query( String name, String query ) throws Exception
    {
        List<String> rows= new ArrayList<String>();

        try( Connection connection= _connect( name ); ResultSet resultSet= connection.createStatement().executeQuery( query ) ) {
            while( resultSet.next() ) {
                List<String> values= new ArrayList<String>();

                for( int i= 1; i <= resultSet.getMetaData().getColumnCount(); ++i )
                    values.add( resultSet.getString( i ) );

                // A SQL NULL comes back from getString as null and is joined as the word null, as
                // in the expected row 2|2|2026-01-05 10:05:00|5|-3.25|null|1.
                rows.add( String.join( "|", values ) );
            }
        }

        return rows;
    }

    /**
     * Options come first, then the two database names; each call makes a new src.db and dest.db
     * from the same pair of samples.
     */
    private Run _migrate( String... options ) throws Exception
    {
        List<String> args= new ArrayList<String>( Arrays.asList( options ) );

        args.add( _createDatabase( "src", "source-v1.sql" ) );
        args.add( _createDatabase( "dest", "destination-v201.sql" ) );
        return _run( args.toArray( new String[ 0 ] ) );
    }

    private void _assertUsageError( String message, String... args ) throws Exception
    {
        Run run= _run( args );

        assertEquals( 2, run.status(), run.err() );
        // Usage errors must exit with 2 and start stderr with the message, the platform line
        // separator, and then the usage line.
        assertTrue( run.err().startsWith( message + System.lineSeparator() + USAGE ), run.err() );
    }

    @Test
    void usageErrorsPrintTheMessageAndTheUsageAndExitWith2() throws Exception
    {
        _assertUsageError( "Usage error." );
        // -c and -v are each options, but joined as -cv they are rejected as one unknown option.
        _assertUsageError( "Unknown option: -cv", "-cv", "a.db", "b.db" );
        // Options may follow the file names, so -t is found here with no directory after it.
        _assertUsageError( "Option -t needs an argument.", "a.db", "b.db", "-t" );
        _assertUsageError( "Extraneous argument: c.db", "a.db", "b.db", "c.db" );
    }

    @Test
    void migratesEveryTableOnTheCommandLine() throws Exception
    {
        Run run= _migrate( "-n" );

        assertEquals( 0, run.status(), run.err() );
        // Four is the number of tables migrated from these samples; the same count appears in the
        // verbose and installer assertions.
        assertTrue( run.out().contains( "Reloading table 4 of 4" ), run.out() );
        assertEquals( List.of( "1|sa|Sales database", "2|ml|Sync server, east" ),
            _query( "dest", "SELECT * FROM mdba.monitors ORDER BY 1" ) );
        assertEquals( List.of( "1|1", "2|1", "9|2" ), _query( "dest", "SELECT * FROM mdba.monitor_operators ORDER BY 1" ) );
        // The source value with an embedded quote and the NULL column both survive the unload and
        // reload round trip unchanged.
        assertEquals(
            List.of( "1|sales-host|sales|salesdb|monitor|2638|LINKS=tcpip;DESC='It's a test'|30|0|60|80|5|90|null|85|10|95|15" ),
            _query( "dest", "SELECT * FROM mdba.SA_monitors" ) );
        // Row 100 was in the destination before the run and stays beside the source's rows 1 and
        // 2, so this table is added to, not emptied first.
        assertEquals(
            List.of(
                "1|2|2026-01-05 10:00:00|37|12.5|2026-01-05 09:00:00|0",
                "2|2|2026-01-05 10:05:00|5|-3.25|null|1",
                "100|9|2026-02-01 08:00:00|37|1.5|null|0" ),
            _query( "dest", "SELECT * FROM mdba.ML_blackboard_val ORDER BY 1" ) );

        List<String> calls= _query( "dest", "SELECT uid, host, server_name, database_name, port FROM mdba.install_calls" );

        assertEquals( 1, calls.size() );
        // Exactly one install call is recorded; the server name ends in seven digits that change
        // from run to run, so it is matched by a pattern.
        assertTrue( calls.get( 0 ).matches( "mdba\\|localhost\\|samon\\d{7}\\|samon_dest\\|4950" ), calls.get( 0 ) );

        // In a locale whose capital i is dotted, the tables named with an i are still found.
        _javaOptions= List.of( "-Duser.language=tr" );
        // New names are needed because src.db and dest.db already exist in this folder from the
        // first run.
        run= _run( "-n", _createDatabase( "src2", "source-v1.sql" ), _createDatabase( "dest2", "destination-v201.sql" ) );

        assertEquals( 0, run.status(), run.err() );
        assertTrue( run.out().contains( "Reloading table 4 of 4" ), run.out() );
    }

    /** Needs a display, which the README's test command provides. */
    @Test
    void migratesInTheProgressWindow() throws Exception
    {
        // Without -n the progress window is used, so this test needs a display.
        Run run= _migrate();

        assertEquals( 0, run.status(), run.err() );
        assertEquals( List.of( "1", "2" ), _query( "dest", "SELECT MonitorID FROM mdba.monitors ORDER BY 1" ) );
    }

    @Test
    void installerModePrintsOnlyParsableLines() throws Exception
    {
        Run run= _migrate( "-i" );

        assertEquals( 0, run.status(), run.err() );
        assertTrue( run.out().contains( "UI_PROG 87 Reloading table 4 of 4" ), run.out() );

        // In installer mode every line that is not blank must be a UI_PROG line; any other printed
        // text fails here.
        for( String line : run.out().split( "[\r\n]+" ) )
            assertTrue( line.isBlank() || line.startsWith( "UI_PROG " ), line );

        // The missing source fails first; the output must end with a UI_FATL line, a line naming
        // missing.db, and UI_DONE, with exit status 1.
        run= _run( "-i", "missing.db", "dest.db" );

        assertEquals( 1, run.status() );
        assertTrue(
            run.out().matches( "(?s).*\\nUI_FATL Can't connect to the source database\\.\\n[^\\n]*missing\\.db[^\\n]*\\nUI_DONE\\n" ),
            run.out() );
    }

    @Test
    void configurationOnlyLeavesHistoricalTablesAsTheyWere() throws Exception
    {
        Run run= _migrate( "-n", "-c", "-s" );

        assertEquals( 0, run.status(), run.err() );
        assertEquals( List.of( "1", "2" ), _query( "dest", "SELECT MonitorID FROM mdba.monitors ORDER BY 1" ) );
        // Only the destination's own row 100 remains, so -c copies none of the source's rows of
        // this table.
        assertEquals( List.of( "100" ), _query( "dest", "SELECT ml_blackboard_val_pkey FROM mdba.ML_blackboard_val" ) );
        // With -s every statement is echoed, so the table's name never appearing shows it was
        // neither unloaded nor reloaded.
        assertFalse( run.err().contains( "ML_blackboard_val" ), run.err() );
    }

    /**
     * Sources at 1 and 2 go through the conversion queries that apply to them, a source at 200 is
     * unloaded whole.
     */
    @Test
    void convertsOlderSourcesAndUnloadsCurrentOnesWhole() throws Exception
    {
        // The monitor that the version 100 query gives the type 'sm', read from the program.
        Matcher matcher= Pattern.compile( "monitor_name = '([^']*)'" ).matcher(
            Files.readString( Path.of( "src/main/java/com/welredex/serverMonitor/migrator/MonitorMigrator.java" ) ) );

        // The path is relative, so this test must run from the project root, where the program's
        // source file lies.
        assertTrue( matcher.find() );

        Run run= _run(
            "-n",
            _createDatabase( "src", "source-v1.sql", "UPDATE mdba.monitors SET monitor_name= '" + matcher.group( 1 ) + "' WHERE MonitorID= 1" ),
            _createDatabase( "dest", "destination-v201.sql" ) );

        assertEquals( 0, run.status(), run.err() );
        // Monitor 1, renamed to the name found above, arrives typed sm, while monitor 2 keeps ml.
        assertEquals( List.of( "1|sm", "2|ml" ), _query( "dest", "SELECT MonitorID, monitor_type FROM mdba.monitors ORDER BY 1" ) );

        run= _run(
            "-n",
            _createDatabase( "src2", "source-v1.sql", "UPDATE mdba.version SET schema_version= 2" ),
            _createDatabase( "dest2", "destination-v201.sql" ) );

        assertEquals( 0, run.status(), run.err() );
        // In the version 1 run row 1's value arrives as 12.5; with the source marked as version 2
        // it arrives as -12.5, so the conversions applied depend on the source version.
        assertEquals( List.of( "-12.5", "-3.25", "1.5" ), _query( "dest2", "SELECT val FROM mdba.ML_blackboard_val ORDER BY 1" ) );

        run= _run(
            "-n", "-s",
            _createDatabase( "src200", "destination-v201.sql",
                "UPDATE mdba.version SET schema_version= 200", "UPDATE mdba.ML_blackboard_val SET ml_blackboard_val_pkey= 101" ),
            _createDatabase( "dest200", "destination-v201.sql" ) );

        assertEquals( 0, run.status(), run.err() );
        // No UNLOAD SELECT in the echoed SQL means every table of a version 200 source was
        // unloaded whole; its row key was moved to 101 to avoid the destination's 100.
        assertFalse( run.err().contains( "UNLOAD SELECT" ), run.err() );
        assertEquals( List.of( "100", "101" ), _query( "dest200", "SELECT ml_blackboard_val_pkey FROM mdba.ML_blackboard_val ORDER BY 1" ) );
    }

    /** An unknown source version, and a destination not at 201. */
    @Test
    void refusesUnknownSourceVersionsAndOldDestinations() throws Exception
    {
        Run run= _run(
            "-n",
            _createDatabase( "src", "source-v1.sql", "UPDATE mdba.version SET schema_version= 3" ),
            _createDatabase( "dest", "destination-v201.sql" ) );

        assertEquals( 1, run.status() );
        // Version 3 is unknown, so the run stops with status 1 and the source message.
        assertTrue( run.err().contains( "\nThe schema version of the source database is not recognized.\n" ), run.err() );

        run= _run(
            "-n",
            _createDatabase( "src2", "source-v1.sql" ),
            _createDatabase( "dest2", "destination-v201.sql", "UPDATE mdba.version SET schema_version= 200" ) );

        assertEquals( 1, run.status() );
        // The {0} of ERRM_UNSUPPORTED_DESTINATION_DATABASE_VERSION is filled with 201 here.
        assertTrue( run.err().contains( "\nThe destination database must be at schema version 201.\n" ), run.err() );
    }

    @Test
    void verboseAndSqlOptionsWriteOnStderr() throws Exception
    {
        Run run= _migrate( "-n", "-v", "-s" );

        assertEquals( 0, run.status(), run.err() );
        assertTrue( run.err().contains( "Checking the tables...\n" ), run.err() );
        // The verbose lines are matched with their exact spacing, so changing their column widths
        // breaks these assertions.
        assertTrue( run.err().contains( "\nUNLOAD  3/4  3/4   37%  ENCRYPT   CONVERT             mdba.SA_monitors\n" ), run.err() );
        assertTrue( run.err().contains( "\nRELOAD  1/4  1/4   62%                      TRUNCATE  mdba.monitors\n" ), run.err() );
        assertTrue( run.err().contains( "\nTRUNCATE TABLE \"mdba\".\"monitors\"\n" ), run.err() );
        // Verbose output goes only to stderr, so stdout carries no UNLOAD lines.
        assertFalse( run.out().contains( "UNLOAD" ), run.out() );
    }

    /** A folder name with a quote and a backslash is quoted in the statements. */
    @Test
    void makesTheTempFilesInTheGivenFolderAndRemovesThem() throws Exception
    {
        Path folder= Files.createDirectory( _directory.resolve( "it's\\new" ) );
        Run run= _migrate( "-n", "-s", "-t", folder.toString() );
        // Captures each file literal after TO, where a quote is doubled inside; for this folder
        // the echoed literal holds it''s\\new.
        Matcher matcher= Pattern.compile( " TO '((?:[^']|'')*)'" ).matcher( run.err() );
        int count= 0;

        assertEquals( 0, run.status(), run.err() );

        for( ; matcher.find(); ++count ) {
            // Undoes the doubled quote and the doubled backslash, turning it''s\\new back into
            // it's\new before comparing with the folder.
            Path file= Path.of( matcher.group( 1 ).replace( "''", "'" ).replace( "\\\\", "\\" ) );

            assertEquals( folder, file.getParent() );
            // Each temporary file must be in the given folder and must be gone by the time the
            // program exits.
            assertFalse( Files.exists( file ) );
        }

        // Four unloads, one for each migrated table, so four TO clauses.
        assertEquals( 4, count );
    }

    @Test
    void reportsFailuresWithTheirCause() throws Exception
    {
        Run run= _run( "-n", "missing.db", _createDatabase( "dest", "destination-v201.sql" ) );

        assertEquals( 1, run.status() );
        // stderr must begin with an empty line, then the message, then a line that names
        // missing.db.
        assertTrue( run.err().matches( "(?s)\\nCan't connect to the source database\\.\\n[^\\n]*missing\\.db.*" ), run.err() );

        // A source row that takes the key of the destination's row 100 can't be reloaded.
        run= _run(
            "-n",
            _createDatabase( "src2", "source-v1.sql", "UPDATE mdba.ML_blackboard_val SET ml_blackboard_val_pkey= 100 WHERE val_type= 37" ),
            _createDatabase( "dest2", "destination-v201.sql" ) );

        // The reload fails on the key clash, and the run exits with 1 and the reload message.
        assertEquals( 1, run.status() );
        assertTrue( run.err().contains( "\nCan't reload a table into the destination database.\n" ), run.err() );
    }
}

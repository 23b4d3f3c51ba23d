/*
 * Copies the monitor tables owned by mdba from a source database file into a destination database
 * file whose schema must already be at the newest version this class knows. main parses the
 * command line, picks one of three output handlers and runs MonitorMigratorTask, whose run method
 * calls the steps in a fixed order: open both connections, check both schema versions, install
 * monitor objects in the destination, list the source tables, unload each one to a temporary file,
 * reload the files, then disconnect and exit. All state lives in static fields that each step
 * fills in for the next one. Progress flows through _updateStatus, _updateCounts and
 * _updatePercent to the active OutputHandler. Any failure ends in handleError and _fatalError,
 * which close the connections and exit the process.
 */
package com.welredex.serverMonitor.migrator;

import com.sybase.util.FileUtil;
import com.sybase.util.ImageUtils;
import com.sybase.util.UIUtils;

import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Everything is static, so one process performs at most one migration, and every path through the
 * task ends with System.exit.
 */
public class MonitorMigrator
{
    /*\
    |*| Inner types
    |*|          TableType    The types of tables managed by this program.
    |*|          TableOption  Optional table-wide characteristics.
    |*|          Table        Information about tables in the monitor schema.
    |*|          Version      Metadata for schema versions.
    |*|          OutputHandlerType    Types of output handlers.
    |*|          OutputHandler        Output handler.
    |*|          TableInfo    Information about tables as found in the source database.
    |*|          UserException        Exception caused by incorrect use.
    |*|          GUIOutputHandler     Output handler that uses a GUI.
    |*|          CLIOutputHandler     Output handler that uses a command line.
    |*|          CLIInstallerOutputHandler    Output handler that uses a command line specialized for the installer.
    \*/

    private enum TableType { CONFIGURATION, HISTORICAL, }
    /**
     * _init folds these options into boolean flags on each Table, so no code reads TableOption
     * after the enum constants are built.
     */
    private enum TableOption { ENCRYPTED, TRUNCATE, }

    /**
     * Each constant maps one table of the monitor schema. Its constant name must equal the table
     * name apart from case, because _decode finds a constant by upper-casing the name the catalog
     * reports. Declaration order matters: EnumMap iteration in _unloadTables and Table.values() in
     * _reloadTables both follow it, so configuration tables are processed before historical ones.
     */
    private enum Table {
        MONITORS( "mdba", "monitors", TableType.CONFIGURATION, TableOption.TRUNCATE ),
        ML_FARM( "mdba", "ml_farm", TableType.CONFIGURATION ),
        ML_MONITORS( "mdba", "ML_monitors", TableType.CONFIGURATION, TableOption.ENCRYPTED ),
        RSF_BEF_ID( "mdba", "RSF_bef_id", TableType.CONFIGURATION ),
        RSF_BE_ID( "mdba", "RSF_be_id", TableType.CONFIGURATION ),
        RSF_CT_ID( "mdba", "RSF_ct_id", TableType.CONFIGURATION ),
        RSF_RS_ID( "mdba", "RSF_rs_id", TableType.CONFIGURATION ),
        USERS( "mdba", "users", TableType.CONFIGURATION, TableOption.TRUNCATE ),
        BLACKOUT_PERIODS( "mdba", "blackout_periods", TableType.CONFIGURATION ),
        EMAIL_CONFIG( "mdba", "email_config", TableType.CONFIGURATION, TableOption.TRUNCATE, TableOption.ENCRYPTED ),
        ENCRYPT_CONFIG( "mdba", "encrypt_config", TableType.CONFIGURATION, TableOption.TRUNCATE ),
        MAINTENANCE_CONFIG( "mdba", "maintenance_config", TableType.CONFIGURATION, TableOption.TRUNCATE ),
        ML_FARM_ENTRY( "mdba", "ml_farm_entry", TableType.CONFIGURATION ),
        MONITOR_OPERATORS( "mdba", "monitor_operators", TableType.CONFIGURATION ),
        RSF_MONITORS( "mdba", "RSF_monitors", TableType.CONFIGURATION, TableOption.ENCRYPTED ),
        SA_MONITORS( "mdba", "SA_monitors", TableType.CONFIGURATION, TableOption.ENCRYPTED ),
        SRVMON_CONFIG( "mdba", "srvmon_config", TableType.CONFIGURATION, TableOption.TRUNCATE ),
        ALERTS( "mdba", "alerts", TableType.HISTORICAL ),
        AVAILABILITY_INFO( "mdba", "availability_info", TableType.HISTORICAL ),
        BLACKOUT_PERIOD_HISTORY( "mdba", "blackout_period_history", TableType.HISTORICAL ),
        ML_BLACKBOARD_VAL( "mdba", "ML_blackboard_val", TableType.HISTORICAL ),
        ML_MONITOR_INFO( "mdba", "ML_monitor_info", TableType.HISTORICAL ),
        RSF_BEF_DATA( "mdba", "RSF_bef_data", TableType.HISTORICAL ),
        RSF_BEF_ERROR( "mdba", "RSF_bef_error", TableType.HISTORICAL ),
        RSF_BE_DATA( "mdba", "RSF_be_data", TableType.HISTORICAL ),
        RSF_BE_ERROR( "mdba", "RSF_be_error", TableType.HISTORICAL ),
        RSF_BE_STARTUP( "mdba", "RSF_be_startup", TableType.HISTORICAL ),
        RSF_CT_ERROR( "mdba", "RSF_ct_error", TableType.HISTORICAL ),
        RSF_CT_INC_DATA( "mdba", "RSF_ct_inc_data", TableType.HISTORICAL ),
        RSF_CT_NON_INC_DATA( "mdba", "RSF_ct_non_inc_data", TableType.HISTORICAL ),
        RSF_RSF_DATA( "mdba", "RSF_rsf_data", TableType.HISTORICAL ),
        RSF_RS_DATA( "mdba", "RSF_rs_data", TableType.HISTORICAL ),
        RSF_RS_ERROR( "mdba", "RSF_rs_error", TableType.HISTORICAL ),
        RSF_RS_STARTUP( "mdba", "RSF_rs_startup", TableType.HISTORICAL ),
        SA_CONN_AND_SEAT_COUNT( "mdba", "SA_conn_and_seat_count", TableType.HISTORICAL ),
        SA_CONN_FAILURE( "mdba", "SA_conn_failure", TableType.HISTORICAL ),
        SA_CPU_USAGE( "mdba", "SA_cpu_usage", TableType.HISTORICAL ),
        SA_DBSPACE( "mdba", "SA_dbspace", TableType.HISTORICAL ),
        SA_DISK_IO( "mdba", "SA_disk_io", TableType.HISTORICAL ),
        SA_HTTP_INFO( "mdba", "SA_http_info", TableType.HISTORICAL ),
        SA_LONG_QUERY_INFO( "mdba", "SA_long_query_info", TableType.HISTORICAL ),
        SA_MEM_USAGE( "mdba", "SA_mem_usage", TableType.HISTORICAL ),
        SA_MIRROR_INFO( "mdba", "SA_mirror_info", TableType.HISTORICAL ),
        SA_MONITOR_INFO( "mdba", "SA_monitor_info", TableType.HISTORICAL ),
        SA_QUERIES_PROCESSED( "mdba", "SA_queries_processed", TableType.HISTORICAL ),
        SA_UNSCHED_REQUESTS( "mdba", "SA_unsched_requests", TableType.HISTORICAL ),
        SA_UNSUB_ERROR_RPT( "mdba", "SA_unsub_error_rpt", TableType.HISTORICAL ),
        ;

        /**
         * Maps an owner and table name read from the catalog to its constant, or returns null if
         * the table is not one this program manages. For example, ("mdba", "ML_monitors")
         * upper-cases to ML_MONITORS and matches, while an unknown name makes valueOf throw and
         * yields null.
         */
        private static Table _decode( String owner, String name )
        {
            Table table;

            try {
                table= Enum.<Table>valueOf( Table.class, name.toUpperCase( Locale.ROOT ) );
            }
            catch( IllegalArgumentException exception ) {
                return null;
            }

            // The owner comparison is case-sensitive, unlike the name lookup, so a table with the
            // right name but a different owner is skipped.
            return table._owner.equals( owner ) ? table : null;
        }

        /**
         * These fields are set once in _init from the constructor arguments and are only read
         * afterwards.
         */
        private String _owner;
        private String _name;
        private boolean _isConfiguration;
        private boolean _isEncrypted;
        private boolean _doTruncateBeforeLoad;

        /**
         * A constant with exactly three arguments resolves to this fixed-arity constructor rather
         * than the varargs one, so _init has to accept a null option array.
         */
        Table( String owner, String name, TableType tableType )
        {
            _init( owner, name, tableType, null );
        }

        Table( String owner, String name, TableType tableType, TableOption... tableOptions )
        {
            _init( owner, name, tableType, tableOptions );
        }

        /**
         * Turns the table type and options into the flags that the unload, reload and
         * verbose-output code test.
         */
        private void _init( String owner, String name, TableType tableType, TableOption[] tableOptions )
        {
            // Enforces the naming rule that _decode depends on, but only when assertions are
            // enabled.
            assert
                name().toLowerCase( Locale.ROOT ).equals( name.toLowerCase( Locale.ROOT ) ) :
                "Mismatch between Table enum value name and table name for table " +
                "\"" + owner + "\".\"" + name + '\"';

            // Collecting the options in an EnumSet makes a repeated option harmless and lets a
            // null or empty array leave every flag false.
            EnumSet<TableOption> optionSet= EnumSet.<TableOption>noneOf( TableOption.class );

            if( tableOptions != null )
                optionSet.addAll( Arrays.asList( tableOptions ) );

            _owner= owner;
            _name= name;
            _isConfiguration= tableType == TableType.CONFIGURATION;
            _isEncrypted= optionSet.contains( TableOption.ENCRYPTED );
            _doTruncateBeforeLoad= optionSet.contains( TableOption.TRUNCATE );
        }

        /**
         * Quotes both owner and name as identifiers, so a mixed-case name such as RSF_bef_id keeps
         * its case in the generated UNLOAD, LOAD, TRUNCATE and DELETE statements.
         */
        private String _getSQLTableName()
        {
            return '\"' + _owner + "\".\"" + _name + '\"';
        }

        /**
         * Unquoted form, for example mdba.RSF_bef_id, used as the last column of the verbose
         * progress lines.
         */
        @Override
        public String toString()
        {
            return _owner + '.' + _name;
        }
    }

    /**
     * Schema versions that the source database may report. The declaration order must stay
     * ascending, because CURRENT is taken from the last constant and _getUnloadSQL compares
     * versions by ordinal.
     */
    private enum Version {
        V_1( 1 ),
        V_2( 2 ),
        V_100( 100 ),
        V_200( 200 ),
        V_201( 201 );

        /**
         * Looks up the constant by building its name, so 100 gives V_100, while a number with no
         * constant, such as 150, gives null. _getVersions rejects that null as an unrecognized
         * version.
         */
        private static Version _decode( int schemaVersion )
        {
            Version version;

            try {
                version= Enum.<Version>valueOf( Version.class, "V_" + schemaVersion );
            }
            catch( IllegalArgumentException exception) {
                return null;
            }

            return version;
        }

        /**
         * The newest version, V_201 here. The destination must report exactly this version, and a
         * source already at it needs no converting unload statements.
         */
        private static final Version CURRENT;

        static {
            CURRENT= Version.values()[ values().length - 1 ];

            // Each map entry records the query used to read a table when the source schema is
            // older than the version that owns the entry. The query reshapes old rows into the
            // column layout expected at that version. Tables without an entry are unloaded whole.
            // These queries can refer to Table constants and _getSQLTableName because the Table
            // enum is fully initialized before this block runs.
            V_100._unloadSQLs.put( Table.MONITORS,
                "SELECT MonitorID, IF monitor_name = 'SQL Anywhere Monitor' THEN 'sm' ELSE monitor_type ENDIF, monitor_name " +
                "FROM " + Table.MONITORS._getSQLTableName() + " ORDER BY 1" );

            V_100._unloadSQLs.put( Table.ML_MONITORS,
                "SELECT MonitorID, host_name, port, enc_type, conn_parms, user_name, passwd, conn_type, " +
                       "high_collection_rate, alert_send_rate, cpu_percent_threshold, cpu_percent_peak_width, " +
                       "disk_space_threshold, pages_used_threshold, pages_locked_threshold, " +
                       "dbwait_threshold, max_sync_time_threshold, failed_sync_threshold, " +
                       "failed_sync_window_size, error_threshold, error_window_size, " +
                       "memory_swap_threshold, memory_swap_peak_width " +
                "FROM " + Table.ML_MONITORS._getSQLTableName() );

            V_100._unloadSQLs.put( Table.BLACKOUT_PERIODS,
                "SELECT MonitorID, BlackoutID, blackout_start, blackout_end, " +
                       "everyDay, daysOfTheWeek, sunday, monday, tuesday, wednesday, thursday, friday, saturday, " +
                       "daysOfTheMonth, " +
                       "day1, day2, day3, day4, day5, day6, day7, day8, day9, day10, day11, day12, day13, day14, day15, " +
                       "day16, day17, day18, day19, day20, day21, day22, day23, day24, day25, day26, day27, day28, day29, " +
                       "day30, day31, lastDayOfTheMonth " +
                "FROM " + Table.BLACKOUT_PERIODS._getSQLTableName() );

            V_100._unloadSQLs.put( Table.MONITOR_OPERATORS,
                "SELECT MonitorID, userID " +
                "FROM " + Table.MONITOR_OPERATORS._getSQLTableName() +
                " ORDER BY 1, 2" );

            // The literal NULL fills one column position in the unloaded file with no value, so
            // the column count lines up with the layout the reload expects.
            V_100._unloadSQLs.put( Table.SA_MONITORS,
                "SELECT MonitorID, host_name, server_name, database_name, user_name, port, connection_string, " +
                       "high_collection_rate, read_only, long_query_threshold, conn_count_percent, " +
                       "blocked_conn_threshold, cpu_percent_threshold, NULL, mem_percent_threshold, " +
                       "unsched_req_threshold, dbspace_threshold, alert_send_rate " +
                "FROM " + Table.SA_MONITORS._getSQLTableName() +
                " ORDER BY 1" );

            // Rows are unloaded in alert_id order, the second column, and the NULL again fills a
            // column position that has no source value.
            V_100._unloadSQLs.put( Table.ALERTS,
                "SELECT MonitorID, alert_id, alert_time, type, code, status, NULL, " +
                       "subj, sub1, sub2, sub3, sub4, sub5, sub6, sub7, sub8, sub9, sub10 " +
                "FROM " + Table.ALERTS._getSQLTableName() + " ORDER BY 2" );

            V_100._unloadSQLs.put( Table.AVAILABILITY_INFO,
                "SELECT availability_info_pkey, MonitorID, collection_time, start_time, end_time, data_type " +
                "FROM " + Table.AVAILABILITY_INFO._getSQLTableName() +
                " ORDER BY 1" );

            V_100._unloadSQLs.put( Table.BLACKOUT_PERIOD_HISTORY,
                "SELECT blackout_history_pkey, MonitorID, start_time, end_time " +
                "FROM " + Table.BLACKOUT_PERIOD_HISTORY._getSQLTableName() +
                " ORDER BY 1" );

            // This entry is used only for a V_1 source, since _getUnloadSQL reaches V_2 first. It
            // applies ABS to val only in rows whose val_type is 37. A V_2 source skips it and uses
            // the V_100 entry below instead.
            V_2._unloadSQLs.put( Table.ML_BLACKBOARD_VAL,
                "SELECT ml_blackboard_val_pkey, MonitorID, collection_time, val_type, " +
                       "IF val_type = 37 THEN ABS( val ) ELSE val ENDIF, " +
                       "data_start, averaged " +
                "FROM " + Table.ML_BLACKBOARD_VAL._getSQLTableName() +
                " ORDER BY 1" );

            V_100._unloadSQLs.put( Table.ML_BLACKBOARD_VAL,
                "SELECT ml_blackboard_val_pkey, MonitorID, collection_time, val_type, val, " +
                       "data_start, averaged " +
                "FROM " + Table.ML_BLACKBOARD_VAL._getSQLTableName() +
                " ORDER BY 1" );

            V_100._unloadSQLs.put( Table.ML_MONITOR_INFO,
                "SELECT MonitorID, last_row_update, consolidated_type, server_name, version, start_time, " +
                       "license_company_name, license_user_name, host_name, host_operating_system, " +
                       "host_processor_architecture, max_uploaders, thread_count, max_cache_size, " +
                       "max_num_db_conns, max_num_tcp_conns, max_num_clients, consolidated_version, " +
                       "critical_update_available, update_available, is_primary_server, num_processors, " +
                       "driver_version, driver_name, time_zone " +
                "FROM " + Table.ML_MONITOR_INFO._getSQLTableName() +
                " ORDER BY 1" );

            V_100._unloadSQLs.put( Table.SA_CONN_AND_SEAT_COUNT,
                "SELECT conn_count_pkey, MonitorID, collection_time, conn_count, seat_count, " +
                       "data_start, averaged " +
                "FROM " + Table.SA_CONN_AND_SEAT_COUNT._getSQLTableName() +
                " ORDER BY 1" );

            V_100._unloadSQLs.put( Table.SA_CONN_FAILURE,
                "SELECT connection_failure_id, MonitorID, user_name, app_info, collection_time " +
                "FROM " + Table.SA_CONN_FAILURE._getSQLTableName() +
                " ORDER BY 1" );

            V_100._unloadSQLs.put( Table.SA_CPU_USAGE,
                "SELECT cpu_usage_pkey, MonitorID, collection_time, cpu_percent, data_start, averaged " +
                "FROM " + Table.SA_CPU_USAGE._getSQLTableName() +
                " ORDER BY 1" );

            V_100._unloadSQLs.put( Table.SA_DBSPACE,
                "SELECT dbspace_pkey, MonitorID, collection_time, dbSpaceName, " +
                       "file_size, free_space, total_space, data_start, averaged " +
                "FROM " + Table.SA_DBSPACE._getSQLTableName() +
                " ORDER BY 1" );

            V_100._unloadSQLs.put( Table.SA_DISK_IO,
                "SELECT disk_io_pkey, MonitorID, collection_time, disk_read_rate, disk_written_rate, " +
                       "data_start, averaged " +
                "FROM " + Table.SA_DISK_IO._getSQLTableName() +
                " ORDER BY 1" );

            V_100._unloadSQLs.put( Table.SA_HTTP_INFO,
                "SELECT http_info_pkey, MonitorID, collection_time, http_type, value, " +
                       "data_start, averaged " +
                "FROM " + Table.SA_HTTP_INFO._getSQLTableName() +
                " ORDER BY 1" );

            V_100._unloadSQLs.put( Table.SA_LONG_QUERY_INFO,
                "SELECT long_query_pkey, MonitorID, collection_time, conn_number, conn_name, " +
                       "duration, statement_text " +
                "FROM " + Table.SA_LONG_QUERY_INFO._getSQLTableName() +
                " ORDER BY 1" );

            V_100._unloadSQLs.put( Table.SA_MEM_USAGE,
                "SELECT mem_usage_pkey, MonitorID, collection_time, mem_type, value, " +
                       "data_start, averaged " +
                "FROM " + Table.SA_MEM_USAGE._getSQLTableName() +
                " ORDER BY 1" );

            V_100._unloadSQLs.put( Table.SA_MIRROR_INFO,
                "SELECT mirror_info_pkey, MonitorID, collection_time, mirror_mode, mirror_state, " +
                       "partner_state, arbiter_state, data_start " +
                "FROM " + Table.SA_MIRROR_INFO._getSQLTableName() +
                " ORDER BY 1" );

            V_100._unloadSQLs.put( Table.SA_MONITOR_INFO,
                "SELECT MonitorID, last_row_update, respone_time_mls, server_name, database_name, " +
                       "version, iq_server, network_server, personal_server, language, start_time, " +
                       "license_type, license_number_of_seats, license_company_name, license_user_name, " +
                       "host_name, host_operating_system, host_operating_system_version, " +
                       "host_processor_architecture, max_cache_size, min_cache_size, page_size, " +
                       "critical_update_avail, other_update_avail, unsubmitted_error_report_count, " +
                       "http_server_enabled " +
                "FROM " + Table.SA_MONITOR_INFO._getSQLTableName() +
                " ORDER BY 1" );

            V_100._unloadSQLs.put( Table.SA_QUERIES_PROCESSED,
                "SELECT queries_processed_pkey, MonitorID, collection_time, queries_processed_rate, " +
                       "data_start, averaged " +
                "FROM " + Table.SA_QUERIES_PROCESSED._getSQLTableName() +
                " ORDER BY 1" );

            V_100._unloadSQLs.put( Table.SA_UNSCHED_REQUESTS,
                "SELECT unsch_req_pkey, MonitorID, collection_time, num_unsched_requests, data_start, " +
                "averaged " +
                "FROM " + Table.SA_UNSCHED_REQUESTS._getSQLTableName() +
                " ORDER BY 1" );

            V_100._unloadSQLs.put( Table.SA_UNSUB_ERROR_RPT,
                "SELECT err_rpt_pkey, MonitorID, collection_time, num_unsub_rpts, data_start " +
                "FROM " + Table.SA_UNSUB_ERROR_RPT._getSQLTableName() +
                " ORDER BY 1" );
        }

        /**
         * Filled per constant by the static block. It stays empty for versions with no converting
         * queries, such as V_1, V_200 and V_201.
         */
        private int _schemaVersion;
        private Map<Table, String> _unloadSQLs;

        Version( int schemaVersion )
        {
            _schemaVersion= schemaVersion;
            _unloadSQLs= new EnumMap<Table, String>( Table.class );
        }
    }

    /**
     * Chosen by the -i and -n command-line options. GUI is the default.
     */
    private enum OutputHandlerType { GUI, CLI, CLI_INSTALLER }

    /**
     * The reporting hooks the steps call, with one implementation per OutputHandlerType.
     * updateCounts is called before a table is processed and updatePercent after it finishes.
     * handleError only shows the text; the caller does the exit.
     */
    private interface OutputHandler
    {
        void updateStatus( String text );

        void updateCounts(
            boolean isUnloading,
            Table table,
            TableInfo tableInfo,
            int processedTableCount,
            int processedPageCount,
            int percentCompleted
        );

        void updatePercent( int percent );

        void handleError( String text );
    }

    /**
     * Per-table facts gathered by _getTables and read by the unload and reload steps. _unloadSQL
     * is null when the whole table is unloaded unchanged.
     */
    private static class TableInfo
    {
        private int _pageCount;
        private File _tempFile;
        private String _unloadSQL;

        private TableInfo( int pageCount, File tempFile, String unloadSQL )
        {
            _pageCount= pageCount;
            _tempFile= tempFile;
            _unloadSQL= unloadSQL;
        }
    }

    /**
     * Wraps the migration steps so that they can be run by CancelableTaskRunner in GUI mode, or
     * called directly by main in CLI mode.
     */
    private static class MonitorMigratorTask extends CancelableTask
    {
        /**
         * The steps depend on each other in this order. Versions need open connections, _getTables
         * needs _sourceVersion to choose unload queries, and reloading needs the temporary files
         * written by _unloadTables. Monitor objects are installed before any data is copied.
         */
        public void run() throws Exception
        {
            _openConnections();
            _getVersions();
            _installMonitorObjects();
            _getTables();
            _unloadTables();
            _reloadTables();
            _closeConnections();

            // A normal run ends the process with status 0 here, so main never regains control
            // after a successful migration.
            System.exit( 0 );
        }

        /**
         * Cancelling the running statement first lets a long UNLOAD or LOAD stop before
         * _fatalError closes the connections and exits with status 130.
         */
        public void cancel()
        {
            _updateStatus( BUNDLE.getString( "LBLE_CANCELING" ) );
            _cancelStatement();
            _fatalError( 130 ); // POSIX convention.
        }

        /**
         * Builds one message for the output handler, then ends the process. The status is 1, or
         * 130 if the task had already been cancelled.
         */
        public void handleError( Window parent, Throwable throwable )
        {
            StringBuilder builder= new StringBuilder( 128 );

            if( throwable instanceof UserException ) {
                builder.append( throwable.getLocalizedMessage() );

                Throwable cause;

                // For a UserException the localized text comes first, followed by the underlying
                // cause's message, typically the database error, on the next line.
                if( (cause= throwable.getCause()) != null ) {
                    builder.append( '\n' );
                    builder.append( cause.getMessage() );
                }
            }
            else {
                builder.append( BUNDLE.getString( "ERRM_UNKNOWN_ERROR" ) );
                builder.append( '\n' );

                String message;

                // Some exceptions carry no message; toString at least supplies the class name.
                if( (message= throwable.getMessage()) != null )
                    builder.append( message );
                else
                    builder.append( throwable.toString() );
            }

            _outputHandler.handleError( builder.toString() );
            _fatalError( 1 );
        }
    }

    /**
     * Carries text that has already been localized from BUNDLE, so handleError shows it as is
     * rather than prefixing the generic unknown-error text.
     */
    private static class UserException extends Exception
    {
        public UserException( String localizedMessage )
        {
            super( localizedMessage );
        }
        public UserException( String localizedMessage, Throwable cause )
        {
            super( localizedMessage, cause );
        }
    }

    /**
     * Sends status and per-table progress to the task runner's window, and shows errors in a modal
     * dialog.
     */
    private static class GUIOutputHandler implements OutputHandler
    {
        public void updateStatus( String text )
        {
            _task.runner.updateStatusText( text );
        }

        public void updateCounts(
            boolean isUnloading,
            Table table,
            TableInfo tableInfo,
            int processedTableCount,
            int processedPageCount,
            int percentCompleted
        ) {
            // Only the table position is shown, for example table 3 of 47. The page counts and the
            // percentCompleted argument are ignored here; the percentage reaches the runner
            // separately through updatePercent.
            _task.runner.updateStatusText(
                MessageFormat.format(
                    BUNDLE.getString( isUnloading ? "LABL_UNLOADING_TABLE" : "LABL_RELOADING_TABLE" ),
                    String.valueOf( processedTableCount ),
                    String.valueOf( _tableCount )
                )
            );
        }

        public void updatePercent( int percent )
        {
            _task.runner.updatePercentComplete( percent );
        }

        /**
         * The dialog is parented to the runner's window and titled with the program name.
         */
        public void handleError( String text )
        {
            JOptionPane.showMessageDialog(
                _task.runner.getParent(),
                text,
                BUNDLE.getString( "WINT_MONITOR_MIGRATOR" ),
                JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * Writes progress on a single console line that each message overwrites.
     */
    private static class CLIOutputHandler implements OutputHandler
    {
        /**
         * A carriage return without a line feed moves the cursor back to the start of the same
         * line, so the next message replaces this one.
         */
        protected static final String LINE_TERMINATOR= "\r";

        /**
         * Starting at -1 means that no padding is added before the first message.
         */
        protected int _previousLineLength= -1;
        /**
         * Holds the value from the latest updatePercent call. That call comes after a table
         * finishes, so a count message shows the percentage reached before the table it names.
         */
        protected int _percentCompleted;

        public void updateStatus( String text )
        {
            _printMessage( text );
        }

        public void updateCounts(
            boolean isUnloading,
            Table table,
            TableInfo tableInfo,
            int processedTableCount,
            int processedPageCount,
            int percentCompleted
        ) {
            // The percentCompleted argument is ignored here; the stored _percentCompleted is used
            // instead.
            _printMessage(
                MessageFormat.format(
                    BUNDLE.getString( isUnloading ? "INFO_UNLOADING_TABLE" : "INFO_RELOADING_TABLE" ),
                    String.valueOf( processedTableCount ),
                    String.valueOf( _tableCount ),
                    String.valueOf( _percentCompleted )
                )
            );
        }

        public void updatePercent( int percent )
        {
            _percentCompleted= percent;
        }

        /**
         * The leading newline moves the error off the line that progress messages keep
         * overwriting.
         */
        public void handleError( String text )
        {
            System.err.println( '\n' + text );
        }

        /**
         * Pads a shorter message with spaces so no tail of the previous one stays visible. For
         * example, after a 40-character line, a 30-character message is followed by 10 spaces and
         * then the carriage return.
         */
        protected void _printMessage( String text )
        {
            int len= text.length();

            System.out.print( text );

            if( len < _previousLineLength ) {
                int n= _previousLineLength - len;

                for( int i= 0; i < n; ++i )
                    System.out.print( ' ' );
            }

            _previousLineLength= len;
            System.out.print( LINE_TERMINATOR );
        }
    }

    /**
     * Installer variant: it prints only per-table progress, which starts with the percentage, plus
     * a fixed two-line error report.
     */
    private static class CLIInstallerOutputHandler extends CLIOutputHandler
    {
        /**
         * Status messages are deliberately dropped, so the console shows only the formatted
         * progress lines.
         */
        public void updateStatus( String text )
        {
        }

        public void updateCounts(
            boolean isUnloading,
            Table table,
            TableInfo tableInfo,
            int processedTableCount,
            int processedPageCount,
            int percentCompleted
        ) {
            // The argument order differs from CLIOutputHandler: the percentage comes first, then
            // the table position.
            _printMessage(
                MessageFormat.format(
                    BUNDLE.getString(
                        isUnloading ? "INFO_PARSABLE_UNLOADING_TABLE" : "INFO_PARSABLE_RELOADING_TABLE"
                    ),
                    String.valueOf( _percentCompleted ),
                    String.valueOf( processedTableCount ),
                    String.valueOf( _tableCount )
                )
            );
        }

        /**
         * Prints the error on a line prefixed with UI_FATL, then a separate UI_DONE line, starting
         * on a fresh line.
         */
        public void handleError( String text )
        {
            System.out.println( "\nUI_FATL " + text );
            System.out.println( "UI_DONE" );
        }
    }

    /*\
     |*| Static fields
     |*|          BUNDLE                               Resource bundle with internationalized strings.
     |*|          IMAGE_FILENAMES                      Name of files containing the program icons.
     |*|          STR_ENGINE_NAME_PREFIX               Prefix used in generated engine names.
     |*|          LEN_ENGINE_NAME_PREFIX               Length of the engine name prefix.
     |*|          FMT_ENGINE_NAME_SUFFIX               Numeric format for generated engine names.
     |*|          TEMPFILE_PREFIX                      Prefix for temporary file names.
     |*|          TEMPFILE_SUFFIX                      Suffix for temporary file names.
     |*|          DRIVER_NAME                          Name of the JDBC driver to use.
     |*|          URL_PREFIX                           Connection string prefix.
     |*|          START_LINE                           Server start line.
     |*|          SOURCE_DB_NAME                       Database name for the source database.
     |*|          DEST_DB_NAME                         Database name for the destination database.
     |*|          UID                                  User ID to use for connections and database objects.
     |*|          PWD                                  Password to use for connections.
     |*|          KEY                                  Encryption key to use for UNLOAD/LOAD data encryption.
     |*|          SQL_SET_CONNECTION_AUTHENTICATION    Statement that enables connection authentication.
     |*|          SQL_VERSION                          Statement that retrieves the schema version.
     |*|          SQL_TABLES                           Query that retrieves table information.
     |*|          SQL_ALTER_EXTERNAL_ENVIRONMENT       Statement that updates the external environment.
     |*|          SQL_START_JAVA                       Statement that starts the JVM.
     |*|          SQL_CALL_INSTALL_MONITOR_OBJECTS     Statement that creates monitor objects.
     |*|          _task                                Program task.
     |*|          _outputHandler                       Program output handler.
     |*|          _sourceDatabaseFileName              Name of the source database.
     |*|          _destinationDatabaseFileName         Name of the destination database.
     |*|          _isConfigurationOnly                 True if only configuration tables are handled.
     |*|          _outputHandlerType                   Type of output handler to use.
     |*|          _tempDirectory                       Directory to use for temporary files.
     |*|          _isVerbose                           True if output should be verbose.
     |*|          _showSQL                             True if SQL statements should be displayed.
     |*|          _sourceConnectionString              JDBC connection string for the source database.
     |*|          _destinationConnectionString         JDBC connection string for the destination database.
     |*|          _sourceConnection                    JDBC connection to the source database.
     |*|          _destinationConnection               JDBC connection to the destination database.
     |*|          _sourceVersion                       Version of the source database.
     |*|          _statement                           Statement currently being executed.
     |*|          _sourceTables                        Tables found in the source database.
     |*|          _tableCount                          Number of tables in the source database.
     |*|          _pageCount                           Number of pages used by the tables in the source database.
     |*|          _tableCountWidth                     Number of characters used to format table counts.
     |*|          _pageCountWidth                      Number of characters used to format page counts.
    \*/

    private static final ResourceBundle BUNDLE=
        ResourceBundle.getBundle( MonitorMigratorResourceBundle.class.getName() );

    /**
     * Loaded in this order in main and passed to the task runner as the window icons.
     */
    private static final String[] IMAGE_FILENAMES=
        { "SAMonitor64.png", "SAMonitor32.png", "SAMonitor16.png", };

    /**
     * Together with the seven digits from _createRandomEngineName, it forms a 12-character engine
     * name.
     */
    private static final String STR_ENGINE_NAME_PREFIX=
        "samon";

    private static final int LEN_ENGINE_NAME_PREFIX=
        STR_ENGINE_NAME_PREFIX.length();

    /**
     * Has no integer digits and twelve fraction digits, so a random value of 0.123456789012
     * formats as ".123456789012", with the leading dot always at index 0.
     */
    private static final DecimalFormat FMT_ENGINE_NAME_SUFFIX=
        new DecimalFormat( ".000000000000" );

    /**
     * Each managed table gets its own temporary file with this prefix and suffix, created in
     * _getTables.
     */
    private static final String TEMPFILE_PREFIX= "mon";
    private static final String TEMPFILE_SUFFIX= ".dat";

    /**
     * Loaded by name in _loadDriver, so that DriverManager can handle the URL_PREFIX connection
     * strings.
     */
    private static final String DRIVER_NAME= "sybase.jdbc.sqlanywhere.IDriver";
    private static final String URL_PREFIX= "jdbc:sqlanywhere:";
    /**
     * Used only in the source connection string. The server it starts also serves the destination
     * database.
     */
    private static final String START_LINE= "dbsrv12 -gd all -hV";

    private static final String SOURCE_DB_NAME= "samon_src";
    private static final String DEST_DB_NAME= "samon_dest";
    private static final String UID= "mdba";
    private static final String PWD= "<password>";
    /**
     * The unload and reload statements add this same key, so a file encrypted by UNLOAD can be
     * read back by LOAD.
     */
    private static final String KEY= PWD;

    /**
     * Executed on each connection right after it opens, in _openConnections, before any other
     * statement runs on it.
     */
    private static final String SQL_SET_CONNECTION_AUTHENTICATION=
        "SET TEMPORARY OPTION CONNECTION_AUTHENTICATION=" +
        "'Company=Example Vendor;" +
        "Application=SQL Anywhere Monitor;" +
        "Signature=<signature>'";

    /**
     * Reads the first row only; _getVersion takes column 1 of that row.
     */
    private static final String SQL_VERSION=
        "SELECT schema_version FROM mdba.version";

    /**
     * Lists each base table owned by UID with its table pages plus extension pages. That page
     * total weights the progress percentage. Results are sorted by owner and name, but processing
     * order comes from the Table enum, not from this query.
     */
    private static final String SQL_TABLES=
        "SELECT U.user_name, T.table_name, T.table_page_count + T.ext_page_count " +
        "FROM SYS.SYSTAB T " +
        "JOIN SYS.SYSUSER U ON U.user_id = T.creator " +
        "WHERE U.user_name = '" + UID + "' " +
            "AND (T.table_type = 1 AND T.server_type = 1) " + // Base tables only.
        "ORDER BY U.user_name, T.table_name";

    /**
     * Points the destination server's Java environment at a runtime chosen by processor
     * architecture. It must run before SQL_START_JAVA.
     */
    private static final String SQL_ALTER_EXTERNAL_ENVIRONMENT=
        "IF PROPERTY('ProcessorArchitecture') = 'X86_64' THEN " +
           "   ALTER EXTERNAL ENVIRONMENT JAVA LOCATION 'sun[SLASH]jre160_x64[SLASH]bin[SLASH]java'; " +
        "ELSE " +
        "   ALTER EXTERNAL ENVIRONMENT JAVA LOCATION 'sun[SLASH]jre160_x86[SLASH]bin[SLASH]java'; " +
        "END IF;";

    private static final String SQL_START_JAVA=
        "START JAVA";

    /**
     * Calls the destination's installMonitorObjects procedure with the user, password, host
     * 'localhost', the running server's name, the destination database name, the port returned by
     * getSAMonitorServerPort and an empty string.
     */
    private static final String SQL_CALL_INSTALL_MONITOR_OBJECTS=
        "CALL \"" + UID + "\".\"installMonitorObjects\"( " +
            "'" + UID + "', " +
            "'" + PWD + "', " +
            "'localhost', PROPERTY( 'ServerName' ), " +
            "'" + DEST_DB_NAME + "', \"getSAMonitorServerPort\"(), '' " +
        ")";

    /**
     * Set in main before any output handler exists. _fatalError reads its cancellation flag to
     * choose the exit status.
     */
    private static CancelableTask _task;
    private static OutputHandler _outputHandler;
    private static String _sourceDatabaseFileName;
    private static String _destinationDatabaseFileName;
    private static boolean _isConfigurationOnly;
    /**
     * Stays GUI unless -i or -n is given; if both are given, the later one wins.
     */
    private static OutputHandlerType _outputHandlerType= OutputHandlerType.GUI;
    /**
     * Stays null unless -t is given, and is passed as is to FileUtil.createSecureTempFile.
     */
    private static File _tempDirectory;
    private static boolean _isVerbose;
    private static boolean _showSQL;
    private static String _sourceConnectionString;
    private static String _destinationConnectionString;
    private static Connection _sourceConnection;
    private static Connection _destinationConnection;
    private static Version _sourceVersion;
    /**
     * The one statement currently open on either connection. _openQuery and _executeUpdate set it,
     * and _closeQuery, _executeUpdate and _cancelStatement clear it, so only one statement can be
     * in flight at a time.
     */
    private static Statement _statement;
    /**
     * An EnumMap, so iterating it in _unloadTables follows the Table declaration order.
     */
    private static Map<Table, TableInfo> _sourceTables= new EnumMap<Table, TableInfo>( Table.class );
    /**
     * Table and page totals over the managed tables only. They are the denominators of every
     * progress fraction.
     */
    private static int _tableCount;
    private static int _pageCount;
    /**
     * Computed only in verbose mode, as the digit counts used to right-align the counts in
     * _updateCounts.
     */
    private static int _tableCountWidth;
    private static int _pageCountWidth;

    /*\
     |*| Static methods
     |*|          main
     |*|          _parseCommandLine
     |*|          _showUsage
     |*|          _createRandomEngineName
     |*|          _openConnections
     |*|          _getVersions
     |*|          _getTables
     |*|          _unloadTables
     |*|          _reloadTables
     |*|          _installMonitorObjects
     |*|          _closeConnections
     |*|          _updateStatus
     |*|          _updateCounts
     |*|          _updatePercent
     |*|          _fatalError
     |*|          _getVersion
     |*|          _getUnloadSQL
     |*|          _buildUnloadStatement
     |*|          _buildTruncateStatement
     |*|          _buildDeleteStatement
     |*|          _buildFileNameLiteralText
     |*|          _buildReloadStatement
     |*|          _loadDriver
     |*|          _openConnection
     |*|          _closeConnection
     |*|          _openQuery
     |*|          _closeQuery
     |*|          _executeUpdate
     |*|          _cancelStatement
    \*/

    public static void main( String[] args )
    {
        // Invalid arguments end the process with status 2 inside _parseCommandLine, so the code
        // below always sees both file names and the connection strings.
        _parseCommandLine( args );
        _task= new MonitorMigratorTask();

        switch( _outputHandlerType ) {
            case GUI: {
                _outputHandler= new GUIOutputHandler();
                UIUtils.installLookAndFeel();

                List<Image> images= new ArrayList<Image>();

                for( String fileName : IMAGE_FILENAMES )
                    images.add( ImageUtils.loadImage( MonitorMigrator.class, fileName ) );

                // The runner takes the task and drives it; its progress and cancel calls reach
                // this class through GUIOutputHandler and MonitorMigratorTask.cancel.
                CancelableTaskRunner.runTask(
                    null,
                    BUNDLE.getString( "WINT_MONITOR_MIGRATOR" ),
                    images,
                    1000,
                    true,
                    _task
                );

                break;
            }

            // The CLI modes run the task on the main thread. Any exception goes to handleError,
            // which exits with status 1 or 130.
            case CLI:
                _outputHandler= new CLIOutputHandler();

                try {
                    _task.run();
                }
                catch( Exception exception ) {
                    _task.handleError( null, exception );
                }

                break;

            case CLI_INSTALLER:
                _outputHandler= new CLIInstallerOutputHandler();

                try {
                    _task.run();
                }
                catch( Exception exception ) {
                    _task.handleError( null, exception );
                }

                break;

            default:
                throw new AssertionError( "Unexpected output handler type: " + _outputHandlerType );
        }
    }

    /**
     * Accepts -c, -i, -n, -s, -v and -t followed by a directory, plus exactly two positional file
     * names, source first. Each option must be exactly two characters, so a combined form such as
     * -cv is rejected as unknown. A lone "-" is shorter than two characters and is taken as a file
     * name.
     */
    private static void _parseCommandLine( String[] args )
    {
        // _showUsage exits, so the rest of the method never runs with an empty argument list.
        if( args.length == 0 )
            _showUsage( null );

        int n= args.length;

        for( int i= 0; i < n; ++i ) {
            String arg= args[ i ];

            if( arg.length() >= 2 && arg.charAt( 0 ) == '-' )
                switch( arg.charAt( 1 ) ) {
                    case 'c':
                        if( arg.length() != 2 )
                            _showUsage( MessageFormat.format( BUNDLE.getString( "CONS_UNKNOWN_OPTION" ), arg ) );

                        _isConfigurationOnly= true;
                        break;

                    case 'i':
                        if( arg.length() != 2 )
                            _showUsage( MessageFormat.format( BUNDLE.getString( "CONS_UNKNOWN_OPTION" ), arg ) );

                        _outputHandlerType= OutputHandlerType.CLI_INSTALLER;
                        break;

                    case 'n':
                        if( arg.length() != 2 )
                            _showUsage( MessageFormat.format( BUNDLE.getString( "CONS_UNKNOWN_OPTION" ), arg ) );

                        _outputHandlerType= OutputHandlerType.CLI;
                        break;

                    case 's':
                        if( arg.length() != 2 )
                            _showUsage( MessageFormat.format( BUNDLE.getString( "CONS_UNKNOWN_OPTION" ), arg ) );

                        _showSQL= true;
                        break;

                    case 't':
                        if( arg.length() != 2 )
                            _showUsage( MessageFormat.format( BUNDLE.getString( "CONS_UNKNOWN_OPTION" ), arg ) );

                        // -t as the last argument has no directory after it. Otherwise the
                        // pre-increment consumes the next argument, so the loop does not treat
                        // that argument as a file name.
                        if( i == n - 1 )
                            _showUsage(
                                MessageFormat.format(
                                    BUNDLE.getString( "CONS_OPTION_ARGUMENT_MISSING" ),
                                    Character.valueOf( arg.charAt( 1 ) )
                                )
                            );

                        _tempDirectory= new File( args[ ++i ] );
                        break;

                    case 'v':
                        if( arg.length() != 2 )
                            _showUsage( MessageFormat.format( BUNDLE.getString( "CONS_UNKNOWN_OPTION" ), arg ) );

                        _isVerbose= true;
                        break;

                    default:
                        _showUsage( MessageFormat.format( BUNDLE.getString( "CONS_UNKNOWN_OPTION" ), arg ) );
                }
            else if( _sourceDatabaseFileName == null )
                _sourceDatabaseFileName= arg;
            else if( _destinationDatabaseFileName == null )
                _destinationDatabaseFileName= arg;
            else
                _showUsage( MessageFormat.format( BUNDLE.getString( "CONS_EXTRANEOUS_ARGUMENT" ), arg ) );
        }

        // Also catches the case where only option arguments were given.
        if( _sourceDatabaseFileName == null || _destinationDatabaseFileName == null )
            _showUsage( null );

        // One random engine name is shared by both connection strings, so both databases run on
        // the same server.
        String engineName= _createRandomEngineName();

        // The source string starts the server through START and loads the source file under
        // database name samon_src.
        _sourceConnectionString= new StringBuilder()
            .append( URL_PREFIX ).append( "START=" ).append( START_LINE )
            .append( ";ENG=" ).append( engineName )
            .append( ";DBF=" ).append( _sourceDatabaseFileName )
            .append( ";DBN=" ).append( SOURCE_DB_NAME )
            .append( ";UID=" ).append( UID )
            .append( ";PWD=" ).append( PWD )
            .append( ";ASTART=YES" )
            .toString();

        // This string has no START part, so it relies on the server already started by the source
        // connection, which is why _openConnections opens the source first. ASTART then starts the
        // destination file as samon_dest on that server.
        _destinationConnectionString= new StringBuilder()
            .append( URL_PREFIX )
            .append( "ENG=" ).append( engineName )
            .append( ";DBF=" ).append( _destinationDatabaseFileName )
            .append( ";DBN=" ).append( DEST_DB_NAME )
            .append( ";UID=" ).append( UID )
            .append( ";PWD=" ).append( PWD )
            .append( ";ASTART=YES" )
            .toString();
    }

    /**
     * With a null prefix, the generic usage heading is printed. Otherwise the specific complaint
     * replaces it. Either way the process ends with status 2.
     */
    private static void _showUsage( String prefix )
    {
        System.err.println( prefix != null ? prefix : BUNDLE.getString( "CONS_USAGE_PREFIX" ) );
        System.err.print( BUNDLE.getString( "CONS_USAGE_BODY" ) );

        System.exit( 2 );
    }

    /**
     * Example: Math.random() gives 0.123456789012, which formats as ".123456789012". substring(1,
     * 8) keeps "1234567", giving "samon1234567", which is 12 characters.
     */
    private static String _createRandomEngineName()
    {
        String randString= FMT_ENGINE_NAME_SUFFIX.format( Math.random() );

        // Keep the whole engine name at 12 characters.
        String suffix= randString.substring( 1, 12 - LEN_ENGINE_NAME_PREFIX + 1 );

        return STR_ENGINE_NAME_PREFIX + suffix;
    }

    /**
     * Each failure is wrapped in a UserException whose message names the stage that failed, with
     * the driver or database error kept as its cause.
     */
    private static void _openConnections() throws UserException
    {
        _updateStatus( BUNDLE.getString( "LBLE_CONNECTING" ) );

        try {
            _loadDriver();
        }
        catch( ClassNotFoundException exception ) {
            throw new UserException( BUNDLE.getString( "ERRM_CANT_LOAD_DRIVER" ), exception );
        }

        try {
            _sourceConnection= _openConnection( _sourceConnectionString );
            _executeUpdate( _sourceConnection, SQL_SET_CONNECTION_AUTHENTICATION );
        }
        catch( SQLException exception ) {
            throw new UserException( BUNDLE.getString( "ERRM_CANT_CONNECT_TO_SOURCE_DATABASE" ), exception );
       }

        try {
            _destinationConnection= _openConnection( _destinationConnectionString );
            _executeUpdate( _destinationConnection, SQL_SET_CONNECTION_AUTHENTICATION );
        }
        catch( SQLException exception ) {
            throw new UserException( BUNDLE.getString( "ERRM_CANT_CONNECT_TO_DESTINATION_DATABASE" ), exception );
        }
    }

    /**
     * Any known source version is accepted, but the destination must be exactly Version.CURRENT.
     * An older or unlisted destination version stops the run before any data moves.
     */
    private static void _getVersions() throws UserException
    {
        _updateStatus( BUNDLE.getString( "LBLE_CHECKING_DATABASE_VERSIONS" ) );

        try {
            _sourceVersion= _getVersion( _sourceConnection );
        }
        catch( SQLException exception ) {
            throw new UserException( BUNDLE.getString( "ERRM_CANT_GET_SOURCE_DATABASE_VERSION" ), exception );
        }

        if( _sourceVersion == null )
            throw new UserException( BUNDLE.getString( "ERRM_UNRECOGNIZED_SOURCE_DATABASE_VERSION" ) );

        Version destinationVersion;

        try {
            destinationVersion= _getVersion( _destinationConnection );
        }
        catch( SQLException exception ) {
            throw new UserException( BUNDLE.getString( "ERRM_CANT_GET_DESTINATION_DATABASE_VERSION" ), exception );
        }

        if( destinationVersion == null )
            throw new UserException( BUNDLE.getString( "ERRM_UNRECOGNIZED_DESTINATION_DATABASE_VERSION" ) );
        else if( destinationVersion != Version.CURRENT )
            throw new UserException(
                MessageFormat.format(
                    BUNDLE.getString( "ERRM_UNSUPPORTED_DESTINATION_DATABASE_VERSION" ),
                    Integer.valueOf( Version.CURRENT._schemaVersion )
                )
            );

        if( _isVerbose )
            System.err.println(
                "Migrating data from schema version " +
                _sourceVersion._schemaVersion + " to " + Version.CURRENT._schemaVersion
            );
    }

    /**
     * Filters the catalog rows down to managed tables, creates one temporary file per table and
     * chooses its unload query. It also accumulates the totals that the progress percentages are
     * based on. Under -c, historical tables are dropped here, so later steps never see them.
     */
    private static void _getTables() throws UserException
    {
        ResultSet resultSet= null;

        _updateStatus( BUNDLE.getString( "LBLE_CHECKING_TABLES" ) );

        try {
            resultSet= _openQuery( _sourceConnection, SQL_TABLES );

            while( resultSet.next() ) {
                String tableOwner= resultSet.getString( 1 );
                String tableName= resultSet.getString( 2 );
                int pageCount= resultSet.getInt( 3 );
                Table table;

                if( (table= Table._decode( tableOwner, tableName )) == null ||
                    (_isConfigurationOnly && ! table._isConfiguration) ) {
                    continue;
                }

                // Temporary-file creation failures surface as IOException and are reported with
                // their own message below.
                File tempFile= FileUtil.createSecureTempFile( TEMPFILE_PREFIX, TEMPFILE_SUFFIX, _tempDirectory );

                // Remove the temporary file when the program exits.
                tempFile.deleteOnExit();

                // Depends on _sourceVersion, so _getVersions must already have run.
                String unloadSQL= _getUnloadSQL( table );

                _sourceTables.put( table, new TableInfo( pageCount, tempFile, unloadSQL ) );
                ++_tableCount;
                _pageCount+= pageCount;
            }

            // Example: 47 tables gives (int)(1.67 + 1) = 2 digits, and 1000 pages gives (int)(3 +
            // 1) = 4 digits.
            if( _isVerbose ) {
                // Number of digits needed to print the table and page counts.
                _tableCountWidth= (int) ( Math.log10( _tableCount ) + 1.0 );
                _pageCountWidth= (int) ( Math.log10( _pageCount ) + 1.0 );
            }
        }
        catch( SQLException exception ) {
            throw new UserException( BUNDLE.getString( "ERRM_CANT_GET_SOURCE_TABLES" ), exception );
        }
        catch( IOException exception ) {
            throw new UserException( BUNDLE.getString( "ERRM_CANT_CREATE_TEMPORARY_FILE" ), exception );
        }
        finally {
            // The result set and its statement are closed on every path, including failures.
            if( resultSet != null )
                _closeQuery( resultSet );
        }
    }

    /**
     * Unload fills the first half of the progress range. The percentage is the share of pages
     * processed so far times 50. For example, with 200 pages in total and 50 pages done after this
     * table, the result is (int)(0.25 × 50) = 12.
     */
    private static void _unloadTables() throws UserException
    {
        int processedTableCount= 0;
        int processedPageCount= 0;

        for( Map.Entry<Table, TableInfo> entry : _sourceTables.entrySet() ) {
            Table table= entry.getKey();
            TableInfo info= entry.getValue();
            int percentCompleted;

            processedTableCount+= 1;
            processedPageCount+= info._pageCount;
            percentCompleted= (int)( ( (double) processedPageCount / _pageCount ) * 50.0 );

            // Reported before the UNLOAD runs, so the handlers name the table in progress, while
            // the percentage is sent only after it finishes.
            _updateCounts( true, table, info, processedTableCount, processedPageCount, percentCompleted );

            try {
                _executeUpdate( _sourceConnection, _buildUnloadStatement( table, info ) );
            }
            catch( SQLException exception ) {
                throw new UserException( BUNDLE.getString( "ERRM_CANT_UNLOAD_TABLE" ), exception );
            }

            _updatePercent( percentCompleted );
        }
    }

    /**
     * Reloads in Table declaration order, skipping tables that the source did not have. Progress
     * runs from 50 to 100. With the same 200 pages and 50 done, the result is 50 + 12 = 62.
     */
    private static void _reloadTables() throws UserException
    {
        int processedTableCount= 0;
        int processedPageCount= 0;

        for( Table table : Table.values() ) {
            if( _isConfigurationOnly && ! table._isConfiguration )
                continue;

            TableInfo info= _sourceTables.get( table );

            if( info != null ) {
                int percentCompleted;

                processedTableCount+= 1;
                processedPageCount+= info._pageCount;
                percentCompleted= 50 + (int)( ( (double) processedPageCount / _pageCount ) * 50.0 );

                _updateCounts( false, table, info, processedTableCount, processedPageCount, percentCompleted );

                // Tables marked TRUNCATE are emptied in the destination first, so the loaded rows
                // replace its current contents rather than being added to them.
                if( table._doTruncateBeforeLoad ) {
                    try {
                        _executeUpdate( _destinationConnection, _buildTruncateStatement( table ) );
                    }
                    catch( SQLException exception ) {
                        // DELETE is tried as a fallback. If it also fails, the TRUNCATE error is
                        // the one reported, and the DELETE error is dropped.
                        try {
                            // Fall back to DELETE if TRUNCATE fails.
                            _executeUpdate( _destinationConnection, _buildDeleteStatement( table ) );
                        }
                        catch( SQLException e ) {
                            // Report the exception raised by TRUNCATE.
                            throw new UserException( BUNDLE.getString( "ERRM_CANT_TRUNCATE_TABLE" ), exception );
                        }
                    }
                }

                try {
                    _executeUpdate( _destinationConnection, _buildReloadStatement( table, info ) );
                }
                catch( SQLException exception ) {
                    throw new UserException( BUNDLE.getString( "ERRM_CANT_RELOAD_TABLE" ), exception );
                }

                _updatePercent( percentCompleted );
            }
        }
    }

    /**
     * Runs before any table is listed or copied. The Java location is set first, then Java is
     * started (with a single retry if the first attempt fails), and finally the install procedure
     * is called. A failure in any of these, including the retry, is reported as
     * ERRM_CANT_INSTALL_MONITOR_OBJECTS.
     */
    private static void _installMonitorObjects() throws UserException
    {
        _updateStatus( BUNDLE.getString( "LBLE_INSTALLING_MONITOR_OBJECTS" ) );

        try {
            _executeUpdate( _destinationConnection, SQL_ALTER_EXTERNAL_ENVIRONMENT );

            try {
                _executeUpdate( _destinationConnection, SQL_START_JAVA );
            }
            catch( SQLException exception ) {
                // Retry once.
                _executeUpdate( _destinationConnection, SQL_START_JAVA );
            }

            _executeUpdate( _destinationConnection, SQL_CALL_INSTALL_MONITOR_OBJECTS );
        }
        catch( SQLException exception ) {
            throw new UserException( BUNDLE.getString( "ERRM_CANT_INSTALL_MONITOR_OBJECTS" ), exception );
        }
    }

    /**
     * The null checks matter because _fatalError calls this on any error, possibly before one or
     * both connections were opened.
     */
    private static void _closeConnections()
    {
        _updateStatus( BUNDLE.getString( "LBLE_DISCONNECTING" ) );

        if( _sourceConnection != null )
            _closeConnection( _sourceConnection );

        if( _destinationConnection != null )
            _closeConnection( _destinationConnection );
    }

    /**
     * Verbose mode echoes the text to stderr in addition to the active handler.
     */
    private static void _updateStatus( String text )
    {
        if( _isVerbose )
            System.err.println( text );

        _outputHandler.updateStatus( text );
    }

    private static void _updateCounts(
        boolean isUnloading,
        Table table,
        TableInfo tableInfo,
        int processedTableCount,
        int processedPageCount,
        int percentCompleted
    ) {
        // Example verbose line: "UNLOAD   3/47   120/1000   12%  ENCRYPT   CONVERT
        // mdba.ML_monitors". The flag columns show ENCRYPT or DECRYPT for encrypted tables,
        // CONVERT when a version-specific unload query is used, and TRUNCATE when the destination
        // table is emptied before a reload.
        if( _isVerbose )
            System.err.printf(
                "%s  %" + _tableCountWidth + "d/%-" + _tableCountWidth + "d" +
                "  %" +   _pageCountWidth  + "d/%-" +  _pageCountWidth  + "d" +
                "  %3d%%  %-8s  %-8s  %-8s  %s\n",
                isUnloading ? "UNLOAD" : "RELOAD",
                Integer.valueOf( processedTableCount ),
                Integer.valueOf( _tableCount ),
                Integer.valueOf( processedPageCount ),
                Integer.valueOf( _pageCount ),
                Integer.valueOf( percentCompleted ),
                table._isEncrypted ? ( isUnloading ? "ENCRYPT" : "DECRYPT" ) : "",
                ( isUnloading && tableInfo._unloadSQL != null ) ? "CONVERT" : "",
                ( ! isUnloading && table._doTruncateBeforeLoad ) ? "TRUNCATE" : "",
                table.toString()
            );

        _outputHandler.updateCounts( isUnloading, table, tableInfo, processedTableCount, processedPageCount, percentCompleted );
    }

    private static void _updatePercent( int percent )
    {
        _outputHandler.updatePercent( percent );
    }

    /**
     * Used both for errors and for cancellation. If the task was cancelled, the status is always
     * 130, even when cancellation surfaced as an error.
     */
    private static void _fatalError( int status )
    {
        _closeConnections();
        System.exit( _task != null && _task.wasCancelled.get() ? 130 /* POSIX convention */ : status );
    }

    /**
     * Returns the Version for the number in the first row of the version table, or null if no
     * constant matches it. SQL errors propagate to _getVersions, which chooses the message.
     */
    private static Version _getVersion( Connection connection ) throws SQLException
    {
        ResultSet resultSet= null;
        Version version;

        try {
            resultSet= _openQuery( connection, SQL_VERSION );
            resultSet.next();

            int schemaVersion= resultSet.getInt( 1 );

            if( (version= Version._decode( schemaVersion )) == null )
                ; // Unexpected schema version.

        }
        catch( SQLException exception ) {
            throw exception;
        }
        finally {
            if( resultSet != null )
                _closeQuery( resultSet );
        }

        return version;
    }

    /**
     * Returns null when the source is current, so the whole table is unloaded. Otherwise it starts
     * at the first version after the source and returns the first entry found up to CURRENT. For a
     * V_1 source, ML_BLACKBOARD_VAL uses the V_2 query and MONITORS uses the V_100 one. For a
     * V_100 source, V_200 and V_201 have no entries, so the result is null.
     */
    private static String _getUnloadSQL( Table table )
    {
        if( _sourceVersion == Version.CURRENT )
            return null; // No need for a custom unload statement.

        Version nextVersion= null;
        String unloadSQL= null;

        // Find the version that follows the current source version.
        for( Version version : Version.values() ) {
            // Never left null, because a source equal to CURRENT has already returned, and any
            // other known version has a later constant.
            if( version.ordinal() > _sourceVersion.ordinal() ){
                nextVersion= version;
                break;
            }
        }

        for( Version version : EnumSet.<Version>range( nextVersion, Version.CURRENT ) ) {
            if( (unloadSQL= version._unloadSQLs.get( table )) != null )
                break; // Found a relevant unload statement.
        }

        return unloadSQL;
    }

    /**
     * Produces "UNLOAD TABLE name" or "UNLOAD select-query", followed by the quoted temporary-file
     * path and text-format options. Those options must stay identical to the ones in
     * _buildReloadStatement, so that LOAD parses the file exactly as UNLOAD wrote it. Encrypted
     * tables add the same key clause on both sides.
     */
    private static String _buildUnloadStatement( Table table, TableInfo tableInfo )
    {
        StringBuilder builder= new StringBuilder( 128 );

        builder.append( "UNLOAD " );

        if( tableInfo._unloadSQL != null )
            builder.append( tableInfo._unloadSQL );
        else {
            builder.append( "TABLE " );
            builder.append( table._getSQLTableName() );
        }

        builder.append( " TO \'" );
        builder.append( _buildFileNameLiteralText( tableInfo._tempFile ) );
        builder.append( "\' FORMAT 'TEXT' QUOTES ON ESCAPES ON DELIMITED BY ',' ENCODING 'UTF-8' ORDER ON" );

        if( table._isEncrypted ) {
            builder.append( " ENCRYPTED KEY \'" );
            builder.append( KEY );
            builder.append( '\'' );
        }

        return builder.toString();
    }

    private static String _buildTruncateStatement( Table table )
    {
        StringBuilder builder= new StringBuilder( 64 );

        builder.append( "TRUNCATE TABLE " );
        builder.append( table._getSQLTableName() );

        return builder.toString();
    }

    private static String _buildDeleteStatement( Table table )
    {
        StringBuilder builder= new StringBuilder( 64 );

        builder.append( "DELETE FROM " );
        builder.append( table._getSQLTableName() );

        return builder.toString();
    }

    /**
     * The absolute path of file as it stands between the quotes of a string literal, with its
     * backslashes and quotes doubled, so that the unload and reload statements name the same file.
     */
    private static String _buildFileNameLiteralText( File file )
    {
        return file.getAbsolutePath().replace( "\\", "\\\\" ).replace( "'", "''" );
    }

    /**
     * Loads the table's temporary file into the destination table with constraint checks and
     * computed columns off and column defaults on. These options let tables load one by one in
     * enum order.
     */
    private static String _buildReloadStatement( Table table, TableInfo tableInfo )
    {
        StringBuilder builder= new StringBuilder( 128 );

        builder.append( "LOAD TABLE " );
        builder.append( table._getSQLTableName() );
        builder.append( " FROM \'" );
        builder.append( _buildFileNameLiteralText( tableInfo._tempFile ) );
        builder.append( "\' CHECK CONSTRAINTS OFF COMPUTES OFF DEFAULTS ON FORMAT 'TEXT' QUOTES ON ESCAPES ON DELIMITED BY ',' ENCODING 'UTF-8' ORDER OFF" );

        if( table._isEncrypted ) {
            builder.append( " ENCRYPTED KEY \'" );
            builder.append( KEY );
            builder.append( '\'' );
        }

        return builder.toString();
    }

    /**
     * Class.forName registers the driver with DriverManager, which _openConnection relies on when
     * resolving the URL prefix.
     */
    private static void _loadDriver() throws ClassNotFoundException
    {
        try {
            Class.forName( DRIVER_NAME );
        }
        catch( ClassNotFoundException exception ) {
            throw exception;
        }
    }

    private static Connection _openConnection( String connectionString ) throws SQLException
    {
        Connection connection;

        try {
            connection= DriverManager.getConnection( connectionString );
        }
        catch( SQLException exception ) {
            throw exception;
        }

        return connection;
    }

    private static void _closeConnection( Connection connection )
    {
        try {
            connection.close();
        }
        catch( SQLException exception ) {}
    }

    /**
     * The statement is kept in _statement, rather than in a local variable, so that
     * _cancelStatement can reach it while the query runs and _closeQuery can close it afterwards.
     */
    private static ResultSet _openQuery( Connection connection, String sql ) throws SQLException
    {
        try {
            _statement= connection.createStatement();
        }
        catch( SQLException exception ) {
            throw exception;
        }

        try {
            if( _showSQL )
                System.err.println( sql );

            return _statement.executeQuery( sql );
        }
        catch( SQLException exception ) {
            throw exception;
        }
    }

    /**
     * Close failures are ignored. _statement is always cleared, so a later cancel does not touch a
     * closed statement.
     */
    private static void _closeQuery( ResultSet resultSet )
    {
        try {
            resultSet.close();
        }
        catch( SQLException exception ) {}

        try {
            _statement.close();
        }
        catch( SQLException exception ) {}
        finally {
            _statement= null;
        }
    }

    /**
     * Each update runs on its own statement, published in _statement while it executes so cancel()
     * can stop it, and closed and cleared in the finally block whether or not execution succeeds.
     * With -s, the SQL text is echoed to stderr first.
     */
    private static void _executeUpdate( Connection connection, String sql ) throws SQLException
    {
        try {
            _statement= connection.createStatement();
        }
        catch( SQLException exception ) {
            throw exception;
        }

        try {
            try {
                if( _showSQL )
                    System.err.println( sql );

                _statement.executeUpdate( sql );
            }
            catch( SQLException exception ) {
                throw exception;
            }
        }
        finally {
            if( _statement != null ) {
                try {
                    _statement.close();
                }
                catch( SQLException exception ) {}
                finally {
                    _statement= null;
                }
            }
        }
   }

    /**
     * Cancels whichever query or update is currently in flight and clears the field. When nothing
     * is running, it does nothing.
     */
    private static void _cancelStatement()
    {
        if( _statement != null ) {
            try {
                _statement.cancel();
            }
            catch( SQLException exception ) {}
            finally {
                _statement= null;
            }
        }
    }
}

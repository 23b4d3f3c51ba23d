/*
 * Supplies the English text for each message key through ListResourceBundle, which looks keys up
 * in the pairs of CONTENTS. Callers fill the {0}, {1} and {2} placeholders in order, so a key's
 * placeholders and the arguments its caller passes must stay matched. The first line of
 * CONS_USAGE_BODY is checked word for word by the integration tests.
 */
package com.welredex.serverMonitor.migrator;

import java.util.ListResourceBundle;

/**
 * English strings of MonitorMigrator. Strings passed to MessageFormat have their quotes doubled.
 */
public class MonitorMigratorResourceBundle extends ListResourceBundle
{
    /**
     * Each entry is a key and its text; looking up a key that is absent here makes getString throw
     * MissingResourceException. For example, INFO_UNLOADING_TABLE formatted with 3, 4 and 37 reads
     * Unloading table 3 of 4 (37% complete), and INFO_PARSABLE_RELOADING_TABLE with 87, 4 and 4
     * gives the UI_PROG 87 Reloading table 4 of 4 line that installer mode prints.
     */
    private static final Object[][] CONTENTS= {
        { "WINT_MONITOR_MIGRATOR", "Monitor Migrator" },

        { "LBLE_CONNECTING", "Connecting to the databases..." },
        { "LBLE_CHECKING_DATABASE_VERSIONS", "Checking the database versions..." },
        { "LBLE_INSTALLING_MONITOR_OBJECTS", "Installing the monitor objects..." },
        { "LBLE_CHECKING_TABLES", "Checking the tables..." },
        { "LBLE_DISCONNECTING", "Disconnecting from the databases..." },
        { "LBLE_CANCELING", "Canceling..." },

        { "LABL_UNLOADING_TABLE", "Unloading table {0} of {1}..." },
        { "LABL_RELOADING_TABLE", "Reloading table {0} of {1}..." },

        { "INFO_UNLOADING_TABLE", "Unloading table {0} of {1} ({2}% complete)" },
        { "INFO_RELOADING_TABLE", "Reloading table {0} of {1} ({2}% complete)" },
        { "INFO_PARSABLE_UNLOADING_TABLE", "UI_PROG {0} Unloading table {1} of {2}" },
        { "INFO_PARSABLE_RELOADING_TABLE", "UI_PROG {0} Reloading table {1} of {2}" },

        { "CONS_USAGE_PREFIX", "Usage error." },
        { "CONS_UNKNOWN_OPTION", "Unknown option: {0}" },
        { "CONS_OPTION_ARGUMENT_MISSING", "Option -{0} needs an argument." },
        { "CONS_EXTRANEOUS_ARGUMENT", "Extraneous argument: {0}" },
        { "CONS_USAGE_BODY",
            "Usage: MonitorMigrator [-c] [-i | -n] [-s] [-t DIR] [-v] SOURCE DEST\n" +
            "  SOURCE   the monitor database file to copy from\n" +
            "  DEST     the monitor database file of the current schema to copy into\n" +
            "  -c       migrate the configuration tables only\n" +
            "  -i       installer mode: print only parsable progress lines\n" +
            "  -n       no window: show the progress on the command line\n" +
            "  -s       print each SQL statement on stderr\n" +
            "  -t DIR   make the temporary files in DIR\n" +
            "  -v       verbose: print each status and table on stderr\n" },

        { "ERRM_CANT_LOAD_DRIVER", "Can't load the database driver." },
        { "ERRM_CANT_CONNECT_TO_SOURCE_DATABASE", "Can't connect to the source database." },
        { "ERRM_CANT_CONNECT_TO_DESTINATION_DATABASE", "Can't connect to the destination database." },
        { "ERRM_CANT_GET_SOURCE_DATABASE_VERSION", "Can't get the schema version of the source database." },
        { "ERRM_CANT_GET_DESTINATION_DATABASE_VERSION", "Can't get the schema version of the destination database." },
        { "ERRM_UNRECOGNIZED_SOURCE_DATABASE_VERSION", "The schema version of the source database is not recognized." },
        { "ERRM_UNRECOGNIZED_DESTINATION_DATABASE_VERSION", "The schema version of the destination database is not recognized." },
        { "ERRM_UNSUPPORTED_DESTINATION_DATABASE_VERSION", "The destination database must be at schema version {0}." },
        { "ERRM_CANT_INSTALL_MONITOR_OBJECTS", "Can't install the monitor objects in the destination database." },
        { "ERRM_CANT_GET_SOURCE_TABLES", "Can't get the tables of the source database." },
        { "ERRM_CANT_CREATE_TEMPORARY_FILE", "Can't create a temporary file." },
        { "ERRM_CANT_UNLOAD_TABLE", "Can't unload a table from the source database." },
        { "ERRM_CANT_TRUNCATE_TABLE", "Can't empty a table of the destination database." },
        { "ERRM_CANT_RELOAD_TABLE", "Can't reload a table into the destination database." },
        { "ERRM_UNKNOWN_ERROR", "An unexpected error occurred." },
    };

    /**
     * Returns the one static array, not a copy; the base class reads the pairs into its own lookup
     * table the first time a key is looked up.
     */
    protected Object[][] getContents()
    {
        return CONTENTS;
    }
}

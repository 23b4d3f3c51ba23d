/*
 * Stand-in for the database server and its JDBC driver, which can't be had here. Connecting
 * starts or reaches an engine by name, as the database server does, and the SQL that
 * MonitorMigrator sends is carried out on an embedded H2 database (see StatementHandler). Only
 * what MonitorMigrator calls is implemented.
 */
package sybase.jdbc.sqlanywhere;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Takes connection strings such as jdbc:sqlanywhere:START=...;ENG=name;DBF=file;UID=...;PWD=...
 * DBF names an existing H2 database (kept in file.mv.db), with UID and PWD as its user and
 * password. A string with START= starts the engine ENG; one without reaches only an engine that
 * runs already. An engine stops when its last connection closes.
 */
public class IDriver implements Driver
{
    private static final String URL_PREFIX= "jdbc:sqlanywhere:";

    /**
     * Names kept as written, so that mdba.version and "mdba"."ML_monitors" name the same schema.
     */
    private static final String H2_OPTIONS= ";IFEXISTS=TRUE;DATABASE_TO_UPPER=FALSE";

    /**
     * The catalog that the migrator reads: owners, and tables with a page count that grows with
     * their rows. The database's own base tables have table_type 1 and server_type 1.
     */
    private static final String[] SQL_CATALOG= {
        "CREATE SCHEMA IF NOT EXISTS SYS",
        "CREATE OR REPLACE VIEW SYS.SYSUSER AS " +
            "SELECT SCHEMA_NAME user_id, SCHEMA_NAME user_name FROM INFORMATION_SCHEMA.SCHEMATA",
        "CREATE OR REPLACE VIEW SYS.SYSTAB AS " +
            "SELECT TABLE_SCHEMA creator, TABLE_NAME table_name, " +
                "CAST( ROW_COUNT_ESTIMATE / 32 + 1 AS INT ) table_page_count, 0 ext_page_count, " +
                "CASE TABLE_TYPE WHEN 'BASE TABLE' THEN 1 ELSE 21 END table_type, 1 server_type " +
            "FROM INFORMATION_SCHEMA.TABLES",
    };

    /**
     * Running engines by name, with their number of open connections.
     */
    private static final Map<String, Integer> _engines= new HashMap<String, Integer>();

    static {
        try {
            DriverManager.registerDriver( new IDriver() );
        }
        catch( SQLException exception ) {
            throw new ExceptionInInitializerError( exception );
        }
    }

    public Connection connect( String url, Properties info ) throws SQLException
    {
        if( ! acceptsURL( url ) )
            return null;

        Map<String, String> parameters= new HashMap<String, String>();

        for( String parameter : url.substring( URL_PREFIX.length() ).split( ";" ) ) {
            int i= parameter.indexOf( '=' );

            if( i > 0 )
                parameters.put( parameter.substring( 0, i ).trim().toUpperCase( Locale.ROOT ), parameter.substring( i + 1 ) );
        }

        String engineName= parameters.get( "ENG" );
        Connection connection;

        synchronized( _engines ) {
            if( ! parameters.containsKey( "START" ) && ! _engines.containsKey( engineName ) )
                throw new SQLException( "Database server not found: " + engineName, "08001" );

            connection= DriverManager.getConnection(
                "jdbc:h2:file:" + new File( parameters.getOrDefault( "DBF", "" ) ).getAbsolutePath() + H2_OPTIONS,
                parameters.get( "UID" ),
                parameters.get( "PWD" )
            );
            _engines.merge( engineName, 1, Integer::sum );
        }

        try( Statement statement= connection.createStatement() ) {
            for( String sql : SQL_CATALOG )
                statement.execute( sql );

            // Unqualified names resolve to the user's own objects.
            connection.setSchema( parameters.get( "UID" ) );
        }
        catch( SQLException exception ) {
            _close( connection, engineName );
            throw exception;
        }

        return _proxy( connection, engineName );
    }

    /**
     * A Connection that creates StatementHandler statements, and stops the engine with its last
     * connection.
     */
    private static Connection _proxy( Connection connection, String engineName )
    {
        return (Connection) Proxy.newProxyInstance(
            IDriver.class.getClassLoader(),
            new Class<?>[] { Connection.class },
            ( proxy, method, args ) -> {
                switch( method.getName() ) {
                    case "createStatement":
                        return StatementHandler.create( connection, engineName );

                    case "close":
                        _close( connection, engineName );
                        return null;

                    default:
                        throw new SQLFeatureNotSupportedException( method.getName() );
                }
            }
        );
    }

    private static void _close( Connection connection, String engineName ) throws SQLException
    {
        synchronized( _engines ) {
            if( connection.isClosed() )
                return;

            connection.close();
            _engines.computeIfPresent( engineName, ( name, count ) -> count > 1 ? count - 1 : null );
        }
    }

    public boolean acceptsURL( String url )
    {
        return url != null && url.startsWith( URL_PREFIX );
    }

    public DriverPropertyInfo[] getPropertyInfo( String url, Properties info )
    {
        return new DriverPropertyInfo[ 0 ];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}

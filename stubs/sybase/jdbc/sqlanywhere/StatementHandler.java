/*
 * Part of the stand-in for the database server (see IDriver): a Statement that carries out the
 * database server's statements that MonitorMigrator sends on an embedded H2 database.
 */
package sybase.jdbc.sqlanywhere;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Besides plain SQL, which goes to H2 as it is, it takes SET TEMPORARY OPTION, UNLOAD TABLE,
 * UNLOAD SELECT, LOAD TABLE, START JAVA and the statement that sets the Java location, and
 * PROPERTY( 'name' ). Unloaded files hold a line a row of comma-separated fields in UTF-8:
 * strings in single quotes with backslash escapes, other values as they print, NULL as nothing.
 */
final class StatementHandler implements InvocationHandler
{
    /**
     * A file name's string literal, then the clauses that follow it.
     */
    private static final String FILE_NAME_AND_CLAUSES= "'((?:[^'\\\\]|''|\\\\.)*)'(|\\s.*)";

    private static final Pattern ACCEPTED=
        Pattern.compile( "SET\\s+TEMPORARY\\s+OPTION\\s+\\w+\\s*=.*|START\\s+JAVA|IF\\s.*\\bALTER\\s+EXTERNAL\\s+ENVIRONMENT\\b.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
    private static final Pattern UNLOAD=
        Pattern.compile( "UNLOAD\\s+(?:TABLE\\s+(\\S+)|(SELECT\\s.+))\\s+TO\\s+" + FILE_NAME_AND_CLAUSES, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
    private static final Pattern LOAD=
        Pattern.compile( "LOAD\\s+TABLE\\s+(\\S+)\\s+FROM\\s+" + FILE_NAME_AND_CLAUSES, Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
    private static final Pattern STRING_ESCAPE=
        Pattern.compile( "''|\\\\([\\\\n])" );
    private static final Pattern ENCRYPTED_KEY=
        Pattern.compile( "\\bENCRYPTED\\s+KEY\\s+'([^']*)'", Pattern.CASE_INSENSITIVE );
    private static final Pattern IF_EXPRESSION=
        Pattern.compile( "\\bIF\\s+(.+?)\\s+THEN\\s+(.+?)\\s+ELSE\\s+(.+?)\\s+ENDIF\\b", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );
    private static final Pattern PROPERTY=
        Pattern.compile( "\\bPROPERTY\\(\\s*'(\\w+)'\\s*\\)", Pattern.CASE_INSENSITIVE );

    private final Connection _connection;
    private final String _engineName;

    /**
     * The H2 statement now running, which cancel cancels.
     */
    private volatile Statement _running;
    private volatile boolean _isCanceled;

    static Statement create( Connection connection, String engineName )
    {
        return (Statement) Proxy.newProxyInstance(
            StatementHandler.class.getClassLoader(),
            new Class<?>[] { Statement.class },
            new StatementHandler( connection, engineName )
        );
    }

    private StatementHandler( Connection connection, String engineName )
    {
        _connection= connection;
        _engineName= engineName;
    }

    public Object invoke( Object proxy, Method method, Object[] args ) throws SQLException
    {
        switch( method.getName() ) {
            case "executeQuery":
                return _start( _connection.createStatement() ).executeQuery( (String) args[ 0 ] );

            case "executeUpdate":
                return Integer.valueOf( _executeUpdate( ( (String) args[ 0 ] ).trim() ) );

            case "cancel":
                _isCanceled= true;

                Statement running= _running;

                if( running != null )
                    running.cancel();

                return null;

            case "close":
                if( _running != null )
                    _running.close();

                return null;

            default:
                throw new SQLFeatureNotSupportedException( method.getName() );
        }
    }

    private int _executeUpdate( String sql ) throws SQLException
    {
        Matcher matcher;

        // The options change nothing here, and the stand-in's procedures run in Java already.
        if( ACCEPTED.matcher( sql ).matches() )
            return 0;

        try {
            if( (matcher= UNLOAD.matcher( sql )).matches() )
                return _unload(
                    matcher.group( 1 ) != null ? "SELECT * FROM " + matcher.group( 1 ) : _convert( matcher.group( 2 ) ),
                    new File( _unquote( matcher.group( 3 ) ) ),
                    _key( matcher.group( 4 ) )
                );

            if( (matcher= LOAD.matcher( sql )).matches() )
                return _load( matcher.group( 1 ), new File( _unquote( matcher.group( 2 ) ) ), _key( matcher.group( 3 ) ) );
        }
        catch( IOException | GeneralSecurityException exception ) {
            throw new SQLException( "Error accessing file: " + exception, "HY000", exception );
        }

        // PROPERTY( 'name' ) becomes a parameter that holds the engine's property.
        List<String> values= new ArrayList<String>();
        StringBuilder builder= new StringBuilder();

        for( matcher= PROPERTY.matcher( sql ); matcher.find(); ) {
            values.add( matcher.group( 1 ).equalsIgnoreCase( "ServerName" ) ? _engineName : null );
            matcher.appendReplacement( builder, "?" );
        }

        PreparedStatement statement= _start( _connection.prepareStatement( matcher.appendTail( builder ).toString() ) );

        for( int i= 0; i < values.size(); ++i )
            statement.setString( i + 1, values.get( i ) );

        return statement.execute() ? 0 : Math.max( statement.getUpdateCount(), 0 );
    }

    /**
     * Writes the rows of query to file, encrypted with key unless it is null.
     */
    private int _unload( String query, File file, String key ) throws SQLException, IOException, GeneralSecurityException
    {
        StringBuilder text= new StringBuilder();
        int rowCount= 0;

        try( ResultSet resultSet= _start( _connection.createStatement() ).executeQuery( query ) ) {
            int columnCount= resultSet.getMetaData().getColumnCount();

            for( ; resultSet.next(); ++rowCount ) {
                _checkCanceled();

                for( int i= 1; i <= columnCount; ++i ) {
                    Object value= resultSet.getObject( i );

                    if( i > 1 )
                        text.append( ',' );

                    if( value instanceof String )
                        text.append( '\'' ).append( _escape( (String) value ) ).append( '\'' );
                    else if( value != null )
                        text.append( resultSet.getString( i ) );
                }

                text.append( '\n' );
            }
        }

        byte[] bytes= text.toString().getBytes( StandardCharsets.UTF_8 );

        Files.write( file.toPath(), key != null ? _crypt( Cipher.ENCRYPT_MODE, key, bytes ) : bytes );
        return rowCount;
    }

    /**
     * Inserts the rows of file, decrypted with key unless it is null, into table; the fields fill
     * the table's columns in order.
     */
    private int _load( String table, File file, String key ) throws SQLException, IOException, GeneralSecurityException
    {
        byte[] bytes= Files.readAllBytes( file.toPath() );
        List<List<String>> rows= _parse( new String( key != null ? _crypt( Cipher.DECRYPT_MODE, key, bytes ) : bytes, StandardCharsets.UTF_8 ) );

        if( rows.isEmpty() )
            return 0;

        String[] markers= new String[ rows.get( 0 ).size() ];

        Arrays.fill( markers, "?" );

        PreparedStatement statement=
            _start( _connection.prepareStatement( "INSERT INTO " + table + " VALUES ( " + String.join( ", ", markers ) + " )" ) );

        for( List<String> row : rows ) {
            _checkCanceled();

            for( int i= 0; i < row.size(); ++i )
                statement.setObject( i + 1, row.get( i ) );

            statement.executeUpdate();
        }

        return rows.size();
    }

    private static String _escape( String value )
    {
        return value.replace( "\\", "\\\\" ).replace( "'", "\\'" ).replace( "\n", "\\n" ).replace( "\r", "\\r" );
    }

    /**
     * The text of a file name's string literal, where '' stands for a quote, \\ for a backslash
     * and \n for a new line.
     */
    private static String _unquote( String literal )
    {
        return STRING_ESCAPE.matcher( literal ).replaceAll(
            result -> result.group( 1 ) == null ? "'" : result.group( 1 ).equals( "n" ) ? "\n" : "\\\\" );
    }

    /**
     * Splits the text of an unloaded file into rows of fields; an empty unquoted field is NULL.
     */
    private static List<List<String>> _parse( String text )
    {
        List<List<String>> rows= new ArrayList<List<String>>();
        List<String> row= new ArrayList<String>();
        StringBuilder field= new StringBuilder();
        boolean isQuoted= false;
        boolean isInQuotes= false;

        for( int i= 0; i < text.length(); ++i ) {
            char c= text.charAt( i );

            if( isInQuotes ) {
                if( c == '\'' )
                    isInQuotes= false;
                else if( c == '\\' ) {
                    char escaped= text.charAt( ++i );

                    field.append( escaped == 'n' ? '\n' : escaped == 'r' ? '\r' : escaped );
                }
                else
                    field.append( c );
            }
            else if( c == '\'' )
                isQuoted= isInQuotes= true;
            else if( c == ',' || c == '\n' ) {
                row.add( isQuoted || field.length() > 0 ? field.toString() : null );
                field.setLength( 0 );
                isQuoted= false;

                if( c == '\n' ) {
                    rows.add( row );
                    row= new ArrayList<String>();
                }
            }
            else
                field.append( c );
        }

        return rows;
    }

    /**
     * The database server's IF c THEN a ELSE b ENDIF is H2's CASE WHEN c THEN a ELSE b END.
     */
    private static String _convert( String query )
    {
        return IF_EXPRESSION.matcher( query ).replaceAll( "CASE WHEN $1 THEN $2 ELSE $3 END" );
    }

    private static String _key( String clauses )
    {
        Matcher matcher= ENCRYPTED_KEY.matcher( clauses );

        return matcher.find() ? matcher.group( 1 ) : null;
    }

    /**
     * AES in GCM mode with a key drawn from the SHA-256 of key; the file starts with the random
     * IV. A file reads back only with the key that wrote it.
     */
    private static byte[] _crypt( int mode, String key, byte[] bytes ) throws GeneralSecurityException
    {
        Cipher cipher= Cipher.getInstance( "AES/GCM/NoPadding" );
        SecretKeySpec secretKey=
            new SecretKeySpec( MessageDigest.getInstance( "SHA-256" ).digest( key.getBytes( StandardCharsets.UTF_8 ) ), "AES" );

        if( mode == Cipher.DECRYPT_MODE ) {
            cipher.init( mode, secretKey, new GCMParameterSpec( 128, bytes, 0, 12 ) );
            return cipher.doFinal( bytes, 12, bytes.length - 12 );
        }

        byte[] iv= new byte[ 12 ];

        new SecureRandom().nextBytes( iv );
        cipher.init( mode, secretKey, new GCMParameterSpec( 128, iv ) );

        byte[] encrypted= cipher.doFinal( bytes );
        byte[] file= Arrays.copyOf( iv, iv.length + encrypted.length );

        System.arraycopy( encrypted, 0, file, iv.length, encrypted.length );
        return file;
    }

    private <T extends Statement> T _start( T statement ) throws SQLException
    {
        _checkCanceled();
        _running= statement;
        return statement;
    }

    private void _checkCanceled() throws SQLException
    {
        if( _isCanceled )
            throw new SQLException( "Statement interrupted by user", "57014" );
    }
}

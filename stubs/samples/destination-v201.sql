-- A new monitor database in the current layout, at schema version 201, for the database server
-- stand-in (see README.md). Run it with DATABASE_TO_UPPER=FALSE, as the stand-in opens it.
CREATE SCHEMA mdba;
CREATE TABLE mdba.version ( schema_version INT );
INSERT INTO mdba.version VALUES ( 201 );

-- TRUNCATE: this row is replaced by the migration.
CREATE TABLE mdba.monitors ( MonitorID INT PRIMARY KEY, monitor_type VARCHAR(8), monitor_name VARCHAR(128) );
INSERT INTO mdba.monitors VALUES ( 9, 'sa', 'Monitor made by the installer' );

-- Appended to: this row stays.
CREATE TABLE mdba.monitor_operators ( MonitorID INT, userID INT );
INSERT INTO mdba.monitor_operators VALUES ( 9, 2 );

CREATE TABLE mdba.SA_monitors (
    MonitorID INT PRIMARY KEY, host_name VARCHAR(128), server_name VARCHAR(128), database_name VARCHAR(128),
    user_name VARCHAR(128), port INT, connection_string VARCHAR(256), high_collection_rate INT, read_only SMALLINT,
    long_query_threshold INT, conn_count_percent INT, blocked_conn_threshold INT, cpu_percent_threshold INT,
    cpu_percent_peak_width INT, mem_percent_threshold INT, unsched_req_threshold INT, dbspace_threshold INT,
    alert_send_rate INT );

-- Historical: this row stays, and only it under -c.
CREATE TABLE mdba.ML_blackboard_val (
    ml_blackboard_val_pkey INT PRIMARY KEY, MonitorID INT, collection_time TIMESTAMP, val_type INT, val DOUBLE,
    data_start TIMESTAMP, averaged SMALLINT );
INSERT INTO mdba.ML_blackboard_val VALUES ( 100, 9, TIMESTAMP '2026-02-01 08:00:00', 37, 1.5, NULL, 0 );

-- installMonitorObjects records each call here; getSAMonitorServerPort returns the port kept here.
CREATE TABLE mdba.install_calls (
    uid VARCHAR(128), pwd VARCHAR(128), host VARCHAR(128), server_name VARCHAR(128), database_name VARCHAR(128),
    port INT, extra VARCHAR(128) );
CREATE TABLE mdba.server_port ( port INT );
INSERT INTO mdba.server_port VALUES ( 4950 );

CREATE ALIAS mdba."installMonitorObjects" AS $$
void installMonitorObjects( Connection connection, String uid, String pwd, String host, String serverName,
    String databaseName, int port, String extra ) throws SQLException
{
    PreparedStatement statement= connection.prepareStatement( "INSERT INTO mdba.install_calls VALUES ( ?, ?, ?, ?, ?, ?, ? )" );

    statement.setString( 1, uid );
    statement.setString( 2, pwd );
    statement.setString( 3, host );
    statement.setString( 4, serverName );
    statement.setString( 5, databaseName );
    statement.setInt( 6, port );
    statement.setString( 7, extra );
    statement.executeUpdate();
}
$$;

CREATE ALIAS mdba."getSAMonitorServerPort" AS $$
int getSAMonitorServerPort( Connection connection ) throws SQLException
{
    ResultSet resultSet= connection.createStatement().executeQuery( "SELECT port FROM mdba.server_port" );

    resultSet.next();
    return resultSet.getInt( 1 );
}
$$;
